#!/usr/bin/env python3
# Stand-in for the text-to-speech web service that MainActivity calls, which can't be reached here.
# An HTTPS server on 127.0.0.1:443 that speaks q in voice tl with espeak-ng and answers it as MP3
# made by lame; an empty q gets 400. Usage: tts_server.py DIR. At each start it writes into DIR a
# fresh self-signed certificate for the service's host, trust.p12 (a password-less trust store
# for -Djavax.net.ssl.trustStore) and hosts (for -Djdk.net.hosts.file), then prints "ready".
import http.server, os, ssl, subprocess, sys, urllib.parse

HOST = "translate.google.com"
folder = sys.argv[1]
os.makedirs(folder, exist_ok=True)
key, cert, trust = (os.path.join(folder, n) for n in ("key.pem", "cert.pem", "trust.p12"))
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-keyout", key,
                "-out", cert, "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST],
               check=True, capture_output=True)
if os.path.exists(trust):
    os.remove(trust)
subprocess.run(["keytool", "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                "-importcert", "-noprompt", "-alias", "tts", "-file", cert, "-keystore", trust,
                "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
with open(os.path.join(folder, "hosts"), "w") as hosts:
    hosts.write("127.0.0.1 " + HOST + "\n")


class Speech(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        query = urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query)
        text = query.get("q", [""])[0].strip()
        if not text:
            self.send_error(400, "empty q")
            return
        wav = subprocess.run(["espeak-ng", "-v", query.get("tl", ["it"])[0].lower(), "--stdout", text],
                             check=True, capture_output=True).stdout
        mp3 = subprocess.run(["lame", "--quiet", "-", "-"], input=wav, check=True, capture_output=True).stdout
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Content-Length", str(len(mp3)))
        self.end_headers()
        self.wfile.write(mp3)


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Speech)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("ready", flush=True)
server.serve_forever()
