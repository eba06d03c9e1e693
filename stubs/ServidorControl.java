/* Suplente del servidor de control (no disponible): escucha en localhost:8765 (o el puerto
 * del primer argumento) y escribe cada aviso de control que recibe.
 * Se arranca con: java stubs/ServidorControl.java */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class ServidorControl {

	public static void main(String[] args) throws Exception {
		
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext("/control", intercambio -> {
			System.out.println("Aviso de control: " + new String(intercambio.getRequestBody().readAllBytes(), "UTF-8"));
			intercambio.sendResponseHeaders(204, -1);
			intercambio.close();
		});
		servidor.start();
		System.out.println("Servidor de control en http://localhost:" + puerto + "/control");
	}
}
