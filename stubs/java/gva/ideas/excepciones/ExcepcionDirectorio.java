/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de consulta del directorio de revocados. */
package gva.ideas.excepciones;

public class ExcepcionDirectorio extends ExcepcionPKI {

	public ExcepcionDirectorio(String descripcion) {
		
		super(descripcion);
	}
}
