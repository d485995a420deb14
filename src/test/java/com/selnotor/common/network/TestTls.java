/*
 * Builds, when the class loads, a self-signed localhost certificate that lasts one day, using
 * openssl. It loads the certificate into a PKCS12 key store and makes one SSLContext that uses it
 * both as the server key and as the only trusted certificate, so test clients and servers in this
 * JVM can complete handshakes with each other. It also writes the certificate and key to one PEM
 * file for websockify, offers a free-port helper, and offers a server factory limited to TLS 1.2.
 * Any failure in the static block becomes an ExceptionInInitializerError, which fails every test
 * that uses the class.
 */
package com.selnotor.common.network;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** A certificate for localhost made with openssl at test time, and contexts that use it. */
final class TestTls {
    static final Path PEM;
    static final SSLContext CONTEXT;

    static {
        try {
            Path dir = Files.createTempDirectory("selnotor-tls");
            Path key = dir.resolve("key.pem");
            Path cert = dir.resolve("cert.pem");
            Path store = dir.resolve("server.p12");
            // -nodes leaves the key unencrypted so it can be copied into the PEM file. The
            // subjectAltName matches the "localhost" host name that clients use.
            run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost", "-keyout", key.toString(), "-out", cert.toString());
            // Bundles the certificate and key under alias "server" with password "changeit", which
            // the key store load below repeats.
            run("openssl", "pkcs12", "-export", "-name", "server", "-in", cert.toString(), "-inkey", key.toString(),
                    "-out", store.toString(), "-passout", "pass:changeit");
            // websockify takes the certificate and its key from one file.
            PEM = dir.resolve("server.pem");
            // The certificate comes first and the key after it.
            Files.write(PEM, (Files.readString(cert) + Files.readString(key)).getBytes());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store.toFile())) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty store.
            trusted.load(null, null);
            // The trust store holds only this certificate.
            trusted.setCertificateEntry("server", keys.getCertificate("server"));
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "changeit".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            CONTEXT = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source.
            CONTEXT.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private TestTls() {}

    static void run(String... command) throws IOException, InterruptedException {
        // Merging stderr means one read drains all output. Reading before waitFor keeps the
        // process from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
    }

    static int freePort() throws IOException {
        // The socket closes on return, so the port is free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The test context's server side limited to TLS 1.2. */
    static SSLServerSocketFactory tls12ServerFactory() {
        SSLServerSocketFactory delegate = CONTEXT.getServerSocketFactory();
        // Only the no-argument createServerSocket limits protocols. The overloads that take a port
        // throw, so a caller must create an unbound socket and bind it itself.
        return new SSLServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                SSLServerSocket socket = (SSLServerSocket) delegate.createServerSocket();
                // Enabling only TLSv1.2 keeps the server from negotiating TLS 1.3.
                socket.setEnabledProtocols(new String[] {"TLSv1.2"});
                return socket;
            }

            @Override
            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return delegate.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return delegate.getSupportedCipherSuites();
            }
        };
    }
}
