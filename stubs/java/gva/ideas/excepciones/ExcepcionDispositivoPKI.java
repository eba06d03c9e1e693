/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de acceso a la tarjeta (clave incorrecta o tarjeta ausente). */
package gva.ideas.excepciones;

public class ExcepcionDispositivoPKI extends ExcepcionPKI {

	public ExcepcionDispositivoPKI(String descripcion) {
		
		super(descripcion);
	}
}
