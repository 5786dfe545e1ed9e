/*
 * Wraps the platform default TLS socket factory so that every socket made by any createSocket
 * overload has HTTPS hostname verification turned on before it is returned.
 */
package com.fentalin.browser.mobile

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class NyearProxyTlsSocketFactory : SocketFactory() {
    private val delegate = SSLSocketFactory.getDefault() as SSLSocketFactory

    private fun secure(socket: Socket): Socket {
        // The cast assumes the default factory returns SSLSocket instances; any other socket type
        // throws ClassCastException here.
        val secure = socket as SSLSocket
        // The parameters are read, changed and assigned back, because changing the copy that was
        // read does not change the socket's settings.
        secure.sslParameters = secure.sslParameters.apply {
            endpointIdentificationAlgorithm = "HTTPS"
        }
        return socket
    }

    override fun createSocket(): Socket = secure(delegate.createSocket())
    override fun createSocket(host: String, port: Int): Socket = secure(delegate.createSocket(host, port))
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        secure(delegate.createSocket(host, port, local, localPort))
    override fun createSocket(host: InetAddress, port: Int): Socket = secure(delegate.createSocket(host, port))
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        secure(delegate.createSocket(host, port, local, localPort))
}
