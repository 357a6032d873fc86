#!/usr/bin/env python3
"""A plain stand-in for the teacher's classroom server, which is not part of this project.

It is not the real server (that one commands the classroom's machines); it speaks only the part
of the wire that AStudent uses, on 127.0.0.1:
- port 51108: login checks (NETSTUCHK, NETGUESTCHK) against stubs/accounts.txt, sessions
  (NETIPHONE, NETGUEST) and what the teacher sends to them;
- port 51107: http://127.0.0.1:51107/msglist/index.htm, the messages that students sent.
The teacher's commands come on standard input, a line each, sent to every student in session:
  msg TEXT   a message (NETMSGTXT)
  pop TEXT   a notice (NETSHOWMSG)
  sc FILE    a JPEG as the screen (NETSC pieces of 1399 bytes and a closing NETSCEND)
  sd FILE    a 16-bit mono WAV as the voice (Speex ultra-wideband, quality 6, NETSD on channel 0)
Each message that a student sends is printed with the sender's name.
"""
import ctypes
import html
import http.server
import os
import socketserver
import struct
import sys
import threading
import time
import wave

HOST = '127.0.0.1'
PORT = 51108
WEBPORT = 51107
NETSTUCHK, NETGUESTCHK, NETGUEST, NETLOGSUCC, NETLOGFAIL = 2, 3, 6, 7, 8
NETSD, NETSC, NETSCEND, NETMSGTXT, NETSHOWMSG, NETIPHONE = 9, 16, 17, 22, 26, 28
RETURNSIZE = 1024
INFOSIZE = 16
TCPSIZE = 1399
QUALITY = 6
FRAMES = 10
FRAMEBYTES = 56
ENC = 'gb2312'

sessions = {}  # socket -> student's name
messages = []  # (name, text) that students sent
guests = 0
lock = threading.Lock()


def load_accounts():
    accounts = {}
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'accounts.txt'), encoding='utf-8') as f:
        for line in f:
            if line.split():
                name, pwd = line.split()
                accounts[name] = pwd
    return accounts


def log(text):
    # one write a line: the session threads print at once
    sys.stdout.write(text + '\n')
    sys.stdout.flush()


def pack(body):
    return struct.pack('<I', len(body)) + body


def recv_exact(sock, n):
    data = b''
    while len(data) < n:
        part = sock.recv(n - len(data))
        if not part:
            raise ConnectionError('closed')
        data += part
    return data


def recv_pack(sock):
    return recv_exact(sock, struct.unpack('<I', recv_exact(sock, 4))[0])


def answer(ok, text):
    body = text.encode(ENC)[:RETURNSIZE]
    return pack(bytes([NETLOGSUCC if ok else NETLOGFAIL]) + body.ljust(RETURNSIZE, b'\0'))


def field(raw):
    return raw.split(b'\0', 1)[0].decode(ENC, 'replace')


def check_student(body):
    name, pwd = field(body[1:1 + INFOSIZE]), field(body[1 + INFOSIZE:1 + 2 * INFOSIZE])
    accounts = load_accounts()
    if name not in accounts:
        return name, '用户名不存在'
    if accounts[name] != pwd:
        return name, '密码错误'
    return name, None


class Classroom(socketserver.BaseRequestHandler):
    def handle(self):
        global guests
        sock = self.request
        try:
            body = recv_pack(sock)
        except (ConnectionError, struct.error):
            return
        kind = body[0]
        if kind in (NETSTUCHK, NETIPHONE):
            name, reason = check_student(body)
            # the answer first: the app waits for it only briefly under Robolectric
            sock.sendall(answer(not reason, reason or ('欢迎你，%s' % name if kind == NETSTUCHK else '')))
            log('%s 验证：%s' % (name, reason or '通过'))
            if reason or kind == NETSTUCHK:
                return
        elif kind == NETGUESTCHK:
            sock.sendall(answer(True, '欢迎来听课'))
            return
        elif kind == NETGUEST:
            with lock:
                guests += 1
                name = '游客%d' % guests
            sock.sendall(answer(True, name))
        else:
            return
        with lock:
            sessions[sock] = name
        log('%s 登录' % name)
        try:
            while True:
                body = recv_pack(sock)
                if body[:1] == bytes([NETMSGTXT]):
                    text = body[1:].decode(ENC, 'replace')
                    with lock:
                        messages.append((name, text))
                    log('%s: %s' % (name, text))
        except (ConnectionError, OSError):
            pass
        finally:
            with lock:
                sessions.pop(sock, None)
            log('%s 离开' % name)


class MsgList(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != '/msglist/index.htm':
            self.send_error(404)
            return
        with lock:
            items = ''.join('<li>%s: %s</li>\n' % (html.escape(n), html.escape(t)) for n, t in messages)
        page = ('<html><head><meta charset="utf-8"><title>学生留言</title></head>\n'
                '<body><ul>\n%s</ul></body></html>\n' % items).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/html; charset=utf-8')
        self.send_header('Content-Length', str(len(page)))
        self.end_headers()
        self.wfile.write(page)

    def log_message(self, *args):
        pass


def broadcast(packets, pause=0):
    with lock:
        socks = list(sessions)
    for p in packets:
        for s in socks:
            try:
                s.sendall(p)
            except OSError:
                pass
        time.sleep(pause)


def screen(path):
    with open(path, 'rb') as f:
        data = f.read()
    pieces = [data[i:i + TCPSIZE] for i in range(0, len(data), TCPSIZE)] or [b'']
    return [pack(bytes([NETSC]) + p) for p in pieces[:-1]] + [pack(bytes([NETSCEND]) + pieces[-1])]


def sound(path):
    speex = ctypes.CDLL('libspeex.so.1')
    speex.speex_lib_get_mode.restype = ctypes.c_void_p
    speex.speex_encoder_init.restype = ctypes.c_void_p
    speex.speex_encoder_init.argtypes = [ctypes.c_void_p]
    speex.speex_encoder_ctl.argtypes = [ctypes.c_void_p, ctypes.c_int, ctypes.c_void_p]
    speex.speex_encode_int.argtypes = [ctypes.c_void_p, ctypes.c_void_p, ctypes.c_void_p]
    state = speex.speex_encoder_init(speex.speex_lib_get_mode(2))  # SPEEX_MODEID_UWB
    quality, framesize = ctypes.c_int(QUALITY), ctypes.c_int()
    speex.speex_encoder_ctl(state, 4, ctypes.byref(quality))  # SPEEX_SET_QUALITY
    speex.speex_encoder_ctl(state, 3, ctypes.byref(framesize))  # SPEEX_GET_FRAME_SIZE
    bits = ctypes.create_string_buffer(256)  # SpeexBits, opaque here
    speex.speex_bits_init(bits)
    with wave.open(path, 'rb') as w:
        rate, pcm = w.getframerate(), w.readframes(w.getnframes())
    step = framesize.value * 2
    pcm += b'\0' * (-len(pcm) % (step * FRAMES))
    out = ctypes.create_string_buffer(FRAMEBYTES * 2)
    packets, packet = [], b''
    for i in range(0, len(pcm), step):
        speex.speex_bits_reset(bits)
        speex.speex_encode_int(state, ctypes.create_string_buffer(pcm[i:i + step], step), bits)
        n = speex.speex_bits_write(bits, out, len(out))
        packet += out.raw[:n].ljust(FRAMEBYTES, b'\0')[:FRAMEBYTES]
        if len(packet) == FRAMES * FRAMEBYTES:
            packets.append(pack(bytes([NETSD, 0]) + packet))
            packet = b''
    speex.speex_bits_destroy(bits)
    speex.speex_encoder_destroy(ctypes.c_void_p(state))
    return packets, framesize.value * FRAMES / rate


def serve(server):
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    serve(socketserver.ThreadingTCPServer((HOST, PORT), Classroom))
    serve(http.server.ThreadingHTTPServer((HOST, WEBPORT), MsgList))
    log('teacher on %s:%d, messages at http://%s:%d/msglist/index.htm' % (HOST, PORT, HOST, WEBPORT))
    for line in sys.stdin:
        cmd, _, arg = line.strip().partition(' ')
        try:
            if cmd == 'msg':
                broadcast([pack(bytes([NETMSGTXT, 0]) + arg.encode(ENC)[:TCPSIZE - 1])])
            elif cmd == 'pop':
                broadcast([pack(bytes([NETSHOWMSG]) + arg.encode(ENC)[:TCPSIZE])])
            elif cmd == 'sc':
                broadcast(screen(arg))
            elif cmd == 'sd':
                broadcast(*sound(arg))
            elif cmd:
                log('commands: msg TEXT, pop TEXT, sc FILE, sd FILE')
                continue
            log('sent %s to %d' % (cmd, len(sessions)))
        except (OSError, UnicodeError, wave.Error) as e:
            log('error: %s' % e)


if __name__ == '__main__':
    main()
