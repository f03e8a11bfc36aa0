/* Stand-in for the bsdiff library: applies a BSDIFF40 patch by handing on to Debian's bspatch
 * program (package bsdiff). It patches into a temporary file and renames that over the new file,
 * so the old and the new path may be the same file. 0 on success, non-zero on failure. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

int bspatch_file(const char *oldfile, const char *newfile, const char *patchfile)
{
	char tmp[4096];
	int status;
	pid_t pid;

	if (snprintf(tmp, sizeof(tmp), "%s.bspatch", newfile) >= (int)sizeof(tmp))
		return -1;
	pid = fork();
	if (pid < 0)
		return -1;
	if (pid == 0) {
		execlp("bspatch", "bspatch", oldfile, tmp, patchfile, (char *)NULL);
		_exit(127);
	}
	if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status) || WEXITSTATUS(status) != 0) {
		unlink(tmp);
		return -2;
	}
	if (rename(tmp, newfile) != 0) {
		unlink(tmp);
		return -3;
	}
	return 0;
}
