package common;

import org.slf4j.Logger;

/**
 * Base de las tareas de la aplicación.
 * Cada tarea se ejecuta en su propio hilo, con el mismo registro
 * de sucesos y los mismos textos que las ventanas.
 * 
 */
public class Actividad extends Thread {

	/**
	 * Registro de sucesos de la aplicación.
	 */
	protected static final Logger log = Formulario.log;
	
	/**
	 * Devuelve el texto asociado a una clave del fichero de lenguaje.
	 * @param clave - Clave del texto.
	 * @return El texto en el idioma de la aplicación.
	 */
	protected static String leng(String clave) {
		
		return Formulario.leng(clave);
	}
}
