// Stand-in backend's media work on uploaded clips: durations by Debian's ffprobe, the project's video joined by Debian's ffmpeg (concat).
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class Media {
	private Media() {}

	/** The file's duration in ms. */
	static long duration(Path f) {
		return Math.round(Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.toString())) * 1000);
	}

	/** The clips one after another in out, copied without encoding again. */
	static void join(List<Path> clips, Path out) {
		StringBuilder list = new StringBuilder();
		for (Path c : clips) {
			list.append("file '").append(c.toAbsolutePath()).append("'\n");
		}
		Path listFile = out.resolveSibling("concat.txt");
		try {
			Files.write(listFile, list.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		run("ffmpeg", "-v", "error", "-y", "-f", "concat", "-safe", "0", "-i", listFile.toString(), "-c", "copy", out.toString());
	}

	/** The program's output; a failing run throws with it. */
	private static String run(String... cmd) {
		String out;
		int status;
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			status = p.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (status != 0) {
			throw new IllegalStateException(cmd[0] + ": " + out);
		}
		return out;
	}
}
