/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de datos que no se pueden firmar. */
package gva.ideas.excepciones;

public class ExcepcionDatoPKI extends ExcepcionPKI {

	public ExcepcionDatoPKI(String descripcion) {
		
		super(descripcion);
	}
}
