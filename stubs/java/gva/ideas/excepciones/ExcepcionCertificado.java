/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de lectura o codificación del certificado. */
package gva.ideas.excepciones;

public class ExcepcionCertificado extends ExcepcionPKI {

	public ExcepcionCertificado(String descripcion) {
		
		super(descripcion);
	}
}
