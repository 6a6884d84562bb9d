/*
 * A stand-in for the kernel's TIPC, for machines whose kernel has none; it is not part of the
 * library. Preloaded with LD_PRELOAD, it makes socket(AF_TIPC, ...) an AF_UNIX socket
 * (SOCK_RDM as SOCK_DGRAM) and a TIPC name {type, instance} the abstract AF_UNIX name
 * "tipc:TYPE:INSTANCE". Every other call goes to libc unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stddef.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>
#include <linux/tipc.h>

#define NEXT(name) ((__typeof__(name) *) dlsym(RTLD_NEXT, #name))

/* 1 for each descriptor that socket(AF_TIPC, ...) made and that is not closed yet */
static char tipc_fds[65536];

static int is_tipc(int fd)
{
    return fd >= 0 && fd < (int) sizeof tipc_fds && tipc_fds[fd];
}

/* The AF_UNIX address of a TIPC name or name sequence, or NULL for any other address. */
static const struct sockaddr *unix_name(const struct sockaddr *addr, struct sockaddr_un *un,
                                        socklen_t *len)
{
    const struct sockaddr_tipc *tipc = (const struct sockaddr_tipc *) addr;
    unsigned type, instance;

    if (addr == NULL || tipc->family != AF_TIPC)
        return NULL;
    if (tipc->addrtype == TIPC_ADDR_NAMESEQ) {
        type = tipc->addr.nameseq.type;
        instance = tipc->addr.nameseq.lower;
    } else if (tipc->addrtype == TIPC_ADDR_NAME) {
        type = tipc->addr.name.name.type;
        instance = tipc->addr.name.name.instance;
    } else
        return NULL;
    memset(un, 0, sizeof *un);
    un->sun_family = AF_UNIX;
    *len = offsetof(struct sockaddr_un, sun_path) + 1
         + snprintf(un->sun_path + 1, sizeof un->sun_path - 1, "tipc:%u:%u", type, instance);
    return (const struct sockaddr *) un;
}

int socket(int domain, int type, int protocol)
{
    int fd;

    if (domain != AF_TIPC)
        return NEXT(socket)(domain, type, protocol);
    fd = NEXT(socket)(AF_UNIX, type == SOCK_RDM ? SOCK_DGRAM : type, 0);
    if (fd >= 0 && fd < (int) sizeof tipc_fds)
        tipc_fds[fd] = 1;
    return fd;
}

int close(int fd)
{
    if (is_tipc(fd))
        tipc_fds[fd] = 0;
    return NEXT(close)(fd);
}

int bind(int fd, const struct sockaddr *addr, socklen_t len)
{
    struct sockaddr_un un;
    const struct sockaddr *name = unix_name(addr, &un, &len);

    return NEXT(bind)(fd, name ? name : addr, len);
}

int connect(int fd, const struct sockaddr *addr, socklen_t len)
{
    struct sockaddr_un un;
    const struct sockaddr *name = unix_name(addr, &un, &len);

    return NEXT(connect)(fd, name ? name : addr, len);
}

ssize_t sendto(int fd, const void *buf, size_t n, int flags, const struct sockaddr *addr,
               socklen_t len)
{
    struct sockaddr_un un;
    const struct sockaddr *name = unix_name(addr, &un, &len);

    return NEXT(sendto)(fd, buf, n, flags, name ? name : addr, len);
}

/* The sender's address comes back as a TIPC name: {T, I} for "tipc:T:I", else zeros. */
ssize_t recvfrom(int fd, void *buf, size_t n, int flags, struct sockaddr *addr, socklen_t *len)
{
    struct sockaddr_un un;
    socklen_t unlen = sizeof un;
    struct sockaddr_tipc tipc;
    unsigned type, instance;
    ssize_t count;

    if (!is_tipc(fd) || addr == NULL)
        return NEXT(recvfrom)(fd, buf, n, flags, addr, len);
    memset(&un, 0, sizeof un);
    count = NEXT(recvfrom)(fd, buf, n, flags, (struct sockaddr *) &un, &unlen);
    if (count == -1)
        return -1;
    memset(&tipc, 0, sizeof tipc);
    tipc.family = AF_TIPC;
    if (unlen > offsetof(struct sockaddr_un, sun_path) + 1 && un.sun_path[0] == '\0'
        && sscanf(un.sun_path + 1, "tipc:%u:%u", &type, &instance) == 2) {
        tipc.addrtype = TIPC_ADDR_NAME;
        tipc.addr.name.name.type = type;
        tipc.addr.name.name.instance = instance;
    }
    memcpy(addr, &tipc, *len < sizeof tipc ? *len : sizeof tipc);
    *len = sizeof tipc;
    return count;
}
