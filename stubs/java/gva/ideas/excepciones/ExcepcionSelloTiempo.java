/* Suplente de la biblioteca de firma gva.ideas (no disponible): error de obtención o guardado del sello de tiempo. */
package gva.ideas.excepciones;

public class ExcepcionSelloTiempo extends ExcepcionPKI {

	public ExcepcionSelloTiempo(String descripcion) {
		
		super(descripcion);
	}
}
