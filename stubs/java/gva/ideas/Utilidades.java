/* Suplente de la biblioteca de firma gva.ideas (no disponible): lectura y escritura de ficheros. */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utilidades {

	/**
	 * @param ruta - Fichero a leer.
	 * @return Contenido del fichero.
	 */
	public static byte[] cargarInformacion(String ruta) throws ExcepcionUtilidades {
		
		try {
			return Files.readAllBytes(Paths.get(ruta));
		} catch (IOException e) {
			throw new ExcepcionUtilidades(e.toString());
		}
	}
	
	/**
	 * @param ruta - Fichero a escribir.
	 * @param datos - Contenido del fichero.
	 */
	public static void guardarInformacion(String ruta, byte[] datos) throws ExcepcionUtilidades {
		
		if (datos == null)
			throw new ExcepcionUtilidades("no hay datos que guardar en " + ruta);
		try {
			Files.write(Paths.get(ruta), datos);
		} catch (IOException e) {
			throw new ExcepcionUtilidades(e.toString());
		}
	}
}
