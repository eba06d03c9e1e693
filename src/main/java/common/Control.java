package common;

import static common.Formulario.leng;
import static common.Formulario.log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * Aviso de control: tras cada tarea de firma envía a la dirección
 * de control el título de la aplicación y la hora.
 * 
 */
public class Control {

	/**
	 * Dirección de control, configurable con la propiedad del sistema "minotor.control".
	 */
	private static final String DIRECCION = "http://localhost:8765/control";
	
	/**
	 * Envía un aviso de control por HTTP.
	 * Si la dirección no responde, registra el error y continúa.
	 */
	public static void enviar() {
		
		String direccion = System.getProperty("minotor.control", DIRECCION);
		String aviso     = leng("_titulo") + " " + LocalDateTime.now();
		
		try {
			HttpURLConnection conexion = (HttpURLConnection) new URL(direccion).openConnection();
			conexion.setConnectTimeout(5000);
			conexion.setReadTimeout(5000);
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			try (OutputStream salida = conexion.getOutputStream()) {
				salida.write(aviso.getBytes(StandardCharsets.UTF_8));
			}
			int codigo = conexion.getResponseCode();
			conexion.disconnect();
			
			/* LOG */
			log.info(leng("_control_enviado") + aviso + " (" + codigo + ")");
		} catch (Exception e) {
			/* LOG */
			log.error(leng("_control_error") + direccion + ": " + e.toString());
		}
	}
}
