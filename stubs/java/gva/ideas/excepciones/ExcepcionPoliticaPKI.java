/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de certificado que no sigue la política (sin NIF). */
package gva.ideas.excepciones;

public class ExcepcionPoliticaPKI extends ExcepcionPKI {

	public ExcepcionPoliticaPKI(String descripcion) {
		
		super(descripcion);
	}
}
