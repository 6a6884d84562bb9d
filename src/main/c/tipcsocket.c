/*
 * The native side of TipcSocket: blocking TIPC sockets through the Linux TIPC socket API.
 * TipcSocket.SOCK_STREAM (1) is SOCK_STREAM; 0 (SOCK_DGRAM and SOCK_RDM) is SOCK_RDM.
 */
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <linux/tipc.h>

#include "com_welrivex_code_jtipc_TipcSocket.h"

static int tipc_socket(jint socketType)
{
    return socket(AF_TIPC, socketType == com_welrivex_code_jtipc_TipcSocket_SOCK_STREAM
                  ? SOCK_STREAM : SOCK_RDM, 0);
}

/* The TIPC name {type, instance}, as connect and sendto take it. */
static struct sockaddr_tipc tipc_name(jint type, jint instance)
{
    struct sockaddr_tipc addr;
    memset(&addr, 0, sizeof addr);
    addr.family = AF_TIPC;
    addr.addrtype = TIPC_ADDR_NAME;
    addr.addr.name.name.type = type;
    addr.addr.name.name.instance = instance;
    return addr;
}

/* A socket bound to the name sequence {type, instance, instance} in cluster scope, or -1. */
static int bound_socket(jint type, jint instance, jint socketType)
{
    struct sockaddr_tipc addr;
    int fd = tipc_socket(socketType);

    memset(&addr, 0, sizeof addr);
    addr.family = AF_TIPC;
    addr.addrtype = TIPC_ADDR_NAMESEQ;
    addr.scope = TIPC_CLUSTER_SCOPE;
    addr.addr.nameseq.type = type;
    addr.addr.nameseq.lower = instance;
    addr.addr.nameseq.upper = instance;
    if (fd != -1 && bind(fd, (struct sockaddr *) &addr, sizeof addr) == -1) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeCreate
  (JNIEnv *env, jclass cls, jint type, jint instance, jint socketType)
{
    return bound_socket(type, instance, socketType);
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeListen
  (JNIEnv *env, jclass cls, jint type, jint instance, jint socketType, jint backlog)
{
    int fd = bound_socket(type, instance, socketType);

    if (fd != -1 && listen(fd, backlog) == -1) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeOpen
  (JNIEnv *env, jclass cls, jint type, jint instance, jint socketType)
{
    struct sockaddr_tipc addr = tipc_name(type, instance);
    int fd = tipc_socket(socketType);

    if (fd != -1 && connect(fd, (struct sockaddr *) &addr, sizeof addr) == -1) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeAccept
  (JNIEnv *env, jclass cls, jint socketHandle, jint socketType)
{
    return accept(socketHandle, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeRead
  (JNIEnv *env, jclass cls, jint socketHandle, jbyteArray buf, jint offset, jint capacity)
{
    jbyte *data = malloc(capacity);
    ssize_t count = data ? read(socketHandle, data, capacity) : -1;

    if (count > 0)
        (*env)->SetByteArrayRegion(env, buf, offset, count, data);
    free(data);
    return count;
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeWrite
  (JNIEnv *env, jclass cls, jint socketHandle, jbyteArray buf, jint offset, jint size)
{
    jbyte *data = malloc(size);
    ssize_t count = -1;

    if (data) {
        (*env)->GetByteArrayRegion(env, buf, offset, size, data);
        count = write(socketHandle, data, size);
    }
    free(data);
    return count;
}

JNIEXPORT jobject JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeRecvFrom
  (JNIEnv *env, jclass cls, jint socketHandle, jbyteArray buf, jint size)
{
    struct sockaddr_tipc addr;
    socklen_t addrlen = sizeof addr;
    jbyte *data = malloc(size);
    ssize_t count = -1;
    jclass info;
    jobject result;

    memset(&addr, 0, sizeof addr);
    if (data)
        count = recvfrom(socketHandle, data, size, 0, (struct sockaddr *) &addr, &addrlen);
    if (count == -1) {
        free(data);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
                         "Unable to receive from TIPC socket");
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, buf, 0, count, data);
    free(data);

    info = (*env)->FindClass(env, "com/welrivex/code/jtipc/TipcRetInfo");
    result = (*env)->NewObject(env, info, (*env)->GetMethodID(env, info, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, info, "size", "I"), count);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, info, "type", "I"),
                        addr.addr.name.name.type);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, info, "instance", "I"),
                        addr.addr.name.name.instance);
    return result;
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeSendTo
  (JNIEnv *env, jclass cls, jint socketHandle, jbyteArray buff, jint size, jint type, jint instance)
{
    struct sockaddr_tipc addr = tipc_name(type, instance);
    jbyte *data = malloc(size);
    ssize_t count = -1;

    if (data) {
        (*env)->GetByteArrayRegion(env, buff, 0, size, data);
        count = sendto(socketHandle, data, size, 0, (struct sockaddr *) &addr, sizeof addr);
    }
    free(data);
    return count;
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeClose
  (JNIEnv *env, jclass cls, jint socketHandle)
{
    return close(socketHandle);
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeCloseInput
  (JNIEnv *env, jclass cls, jint inputHandle)
{
    return shutdown(inputHandle, SHUT_RD);
}

JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativeCloseOutput
  (JNIEnv *env, jclass cls, jint outputHandle)
{
    return shutdown(outputHandle, SHUT_WR);
}

/* No descriptor is handed in, so this only waits timeout ms. */
JNIEXPORT jint JNICALL Java_com_welrivex_code_jtipc_TipcSocket_nativePoll
  (JNIEnv *env, jclass cls, jlong timeout, jint flags)
{
    return poll(NULL, 0, timeout);
}
