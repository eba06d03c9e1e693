package common;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base de las ventanas de la aplicación.
 * Ofrece el registro de sucesos, los textos del fichero de lenguaje
 * y las acciones comunes de cierre y créditos.
 * 
 */
public class Formulario {

	/**
	 * Registro de sucesos de la aplicación.
	 */
	public static final Logger log = LoggerFactory.getLogger("MinoTor");
	
	/**
	 * Fichero de lenguaje (src/main/resources/lenguaje.properties).
	 */
	private static final ResourceBundle lenguaje = ResourceBundle.getBundle("lenguaje");
	
	/**
	 * Devuelve el texto asociado a una clave del fichero de lenguaje.
	 * @param clave - Clave del texto.
	 * @return El texto en el idioma de la aplicación.
	 */
	public static String leng(String clave) {
		
		return lenguaje.getString(clave);
	}
	
	/**
	 * Registra el cierre de la ventana principal.
	 * La operación de cierre de la ventana finaliza la aplicación.
	 * @param evt - Evento asociado al cierre de la ventana.
	 */
	protected void cerrar(WindowEvent evt) {
		
		/* LOG */
		log.info(leng("_ventana_cerrada"));
	}
	
	/**
	 * Muestra los créditos de la aplicación sobre la ventana que contiene el botón.
	 * @param evt - Evento asociado a la acción del botón de créditos.
	 */
	protected void accionAbrirCreditos(ActionEvent evt) {
		
		JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor((Component) evt.getSource()), leng("_creditos"), leng("_boton_creditos"), JOptionPane.INFORMATION_MESSAGE);
	}
}
