/* libffmpegcall: the native side of com.avos.mixbit.utils.VideoEngine. Each call runs Debian's
 * ffmpeg program and returns its exit status (0 on success). */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

static int run(JNIEnv *env, const char *fmt[], jstring args[], int n)
{
	const char *argv[24], *s[4];
	int i, k = 0, status = -1;
	pid_t pid;

	for (i = 0; i < n; i++)
		s[i] = (*env)->GetStringUTFChars(env, args[i], NULL);
	/* fmt holds ffmpeg's words; "%N" stands for the Nth argument */
	for (i = 0; fmt[i]; i++)
		argv[k++] = fmt[i][0] == '%' ? s[fmt[i][1] - '0'] : fmt[i];
	argv[k] = NULL;
	if (posix_spawnp(&pid, argv[0], NULL, NULL, (char **) argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid)
		status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
	for (i = 0; i < n; i++)
		(*env)->ReleaseStringUTFChars(env, args[i], s[i]);
	return status;
}

/* trim(in, out, start, length): start and length as hh:mm:ss.mmm */
JNIEXPORT jint JNICALL Java_com_avos_mixbit_utils_VideoEngine_trim(JNIEnv *env, jobject self,
		jstring in, jstring out, jstring start, jstring length)
{
	const char *fmt[] = { "ffmpeg", "-nostdin", "-y", "-v", "error", "-ss", "%2", "-i", "%0",
			"-t", "%3", "-pix_fmt", "yuv420p", "%1", NULL };
	jstring args[] = { in, out, start, length };
	return run(env, fmt, args, 4);
}

/* create(jpeg, out, size, seconds): a video of the still image, size as WxH */
JNIEXPORT jint JNICALL Java_com_avos_mixbit_utils_VideoEngine_create(JNIEnv *env, jobject self,
		jstring jpeg, jstring out, jstring size, jstring seconds)
{
	const char *fmt[] = { "ffmpeg", "-nostdin", "-y", "-v", "error", "-loop", "1", "-i", "%0",
			"-t", "%3", "-s", "%2", "-pix_fmt", "yuv420p", "%1", NULL };
	jstring args[] = { jpeg, out, size, seconds };
	return run(env, fmt, args, 4);
}
