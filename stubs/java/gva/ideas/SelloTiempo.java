/* Suplente de la biblioteca de firma gva.ideas (no disponible): sello de tiempo local,
 * la hora y el resumen SHA-256 de los datos, en lugar del servidor de sellado. */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionSelloTiempo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HexFormat;

public class SelloTiempo {

	private final Instant hora;
	private final byte[] resumen;
	
	SelloTiempo(Instant hora, byte[] resumen) {
		
		this.hora    = hora;
		this.resumen = resumen;
	}
	
	/**
	 * Guarda el sello: la hora y el resumen SHA-256 en hexadecimal, una línea cada uno.
	 * @param ruta - Fichero del sello.
	 */
	public void guardar(String ruta) throws ExcepcionSelloTiempo {
		
		try {
			Files.writeString(Paths.get(ruta), hora + "\nSHA-256 " + HexFormat.of().formatHex(resumen) + "\n");
		} catch (IOException e) {
			throw new ExcepcionSelloTiempo(e.toString());
		}
	}
}
