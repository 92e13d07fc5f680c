/* Stand-in for the xray binary (libxray.so in the app's native library folder). It answers
 * `api statsquery --server=HOST:PORT [--pattern TEXT]` with the traffic counters it keeps for
 * that server and the calling process (in TMPDIR), which grow on every query; names without
 * TEXT are left out. A server without a usable port can't be dialled: nothing on stdout, exit 1. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

int main(int argc, char **argv) {
    static const char *names[] = {"outbound>>>proxy>>>traffic>>>uplink", "outbound>>>proxy>>>traffic>>>downlink",
                                  "outbound>>>direct>>>traffic>>>uplink", "outbound>>>direct>>>traffic>>>downlink"};
    const char *server = NULL, *pattern = "", *dir = getenv("TMPDIR");
    long long counters[4] = {0, 0, 0, 0};
    if (argc < 3 || strcmp(argv[1], "api") != 0 || strcmp(argv[2], "statsquery") != 0) {
        fprintf(stderr, "usage: xray api statsquery --server=HOST:PORT [--pattern TEXT]\n");
        return 2;
    }
    for (int i = 3; i < argc; i++) {
        if (strncmp(argv[i], "--server=", 9) == 0) server = argv[i] + 9;
        else if (strcmp(argv[i], "--pattern") == 0 && i + 1 < argc) pattern = argv[++i];
        else if (strncmp(argv[i], "--pattern=", 10) == 0) pattern = argv[i] + 10;
    }
    const char *colon = server != NULL ? strrchr(server, ':') : NULL;
    long port = colon != NULL ? strtol(colon + 1, NULL, 10) : 0;
    if (port <= 0 || port > 65535) {
        fprintf(stderr, "failed to dial %s\n", server != NULL ? server : "(no server)");
        return 1;
    }
    char path[4096];
    snprintf(path, sizeof path, "%s/xray-stats-%ld-%ld", dir != NULL && *dir ? dir : "/tmp", (long) getppid(), port);
    FILE *file = fopen(path, "r");
    if (file != NULL) {
        if (fscanf(file, "%lld %lld %lld %lld", &counters[0], &counters[1], &counters[2], &counters[3]) != 4)
            memset(counters, 0, sizeof counters);
        fclose(file);
    }
    srand((unsigned) time(NULL) ^ (unsigned) getpid());
    counters[0] += 200 + rand() % 4000;
    counters[1] += 1000 + rand() % 40000;
    counters[2] += rand() % 500;
    counters[3] += rand() % 2000;
    file = fopen(path, "w");
    if (file != NULL) {
        fprintf(file, "%lld %lld %lld %lld\n", counters[0], counters[1], counters[2], counters[3]);
        fclose(file);
    }
    int shown = 0;
    for (int i = 0; i < 4; i++) {
        if (strstr(names[i], pattern) == NULL) continue;
        printf(shown++ == 0 ? "{\n    \"stat\": [\n" : ",\n");
        printf("        {\n            \"name\": \"%s\",\n            \"value\": \"%lld\"\n        }", names[i], counters[i]);
    }
    printf(shown > 0 ? "\n    ]\n}\n" : "{}\n");
    return 0;
}
