/* Suplente de la biblioteca de firma gva.ideas (no disponible): excepción base de sus errores. */
package gva.ideas.excepciones;

public class ExcepcionPKI extends Exception {

	public ExcepcionPKI(String descripcion) {
		
		super(descripcion);
	}
	
	/**
	 * @return Descripción del error.
	 */
	public String getDescripcionError() {
		
		return getMessage();
	}
}
