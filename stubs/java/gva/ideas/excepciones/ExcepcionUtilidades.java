/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de lectura o escritura de ficheros. */
package gva.ideas.excepciones;

public class ExcepcionUtilidades extends ExcepcionPKI {

	public ExcepcionUtilidades(String descripcion) {
		
		super(descripcion);
	}
}
