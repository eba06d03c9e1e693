package minoTor;

import common.Formulario;
import common.Funciones;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileSystemView;

/**
 * Tarea con tarjeta: Consiste en hacer la firma de un
 * conjunto de documentos electrónicos. Realizando el proceso con una tarjeta
 * inteligente, habiendo especificado la clave del dispositivo. 
 * 
 */
public class MinoTor extends Formulario{

	/**
	 * Public so that Tarea can read the selection, the PIN and the progress bar, and can enable or
	 * disable the inputs while it runs.
	 */
	public JFrame jFrame;
	
	public JButton jButtonDocumento;
	public JButton jButtonFirmarTarjeta;
	public JPasswordField jPasswordClave;
	public JProgressBar jProgressBar;
	public JTextField jTextFieldDocumento;
	private JButton jButtonCreditos;
	private JLabel jLabelDocumento;
	private JLabel jLabelClave;
	/**
	 * Kept as a field so the same chooser is reused on every click; its directory and selection
	 * are reset before each showing.
	 */
	private JFileChooser jFileChooser = new JFileChooser();
	
	/**
	 * Constructor de la clase.
	 */
	public MinoTor() {
		
		// initialize() creates jFrame, so the icon can only be set after it returns.
		initialize();
		jFrame.setIconImage(Funciones.iniciar_icono());
	}

	/**
	 * Función principal de lanzamiento de la clase.
	 * @param args - Sin uso.
	 */
	public static void main(String[] args) {
		
		// Swing components are built and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			
			public void run() {
				try {
					MinoTor window = new MinoTor();
					window.jFrame.setVisible(true);
				} catch (Exception e) {
					// If construction fails, the exception is only logged and no window is shown.
					log.info(e.toString());
				}
			}
		});
	}

	/**
	 * Método ejecutado por el constructor de la clase. 
	 * Se encarga de ubicar y distribuir los componentes
	 * visuales formularios.
	 */
	public void initialize() {
		
		jFrame = new JFrame();
		jLabelDocumento = new JLabel();
		jTextFieldDocumento = new JTextField();
		jPasswordClave = new JPasswordField();
		jLabelClave = new JLabel();
		jButtonDocumento = new JButton();
		jButtonFirmarTarjeta = new JButton();
		jProgressBar = new JProgressBar();
		jButtonCreditos = new JButton();
		
		// JFrame hands windowClosing to its listeners before applying the close operation, so
		// cerrar runs before the process exits.
		jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		jFrame.setIconImages(null);
		jFrame.setLocationByPlatform(true);
		jFrame.setResizable(false);
		jFrame.addWindowListener(new WindowAdapter() {
			
			public void windowClosing(WindowEvent evt) {
				
				cerrar(evt);
			}
			
			public void windowOpened(WindowEvent evt) {
				
				abrir(evt);
			}
		});
		
		// OR-ing Font.BOLD keeps any italic bit, and the "& ~Font.BOLD" lines clear only bold. For
		// example, style 3 (bold and italic) & ~1 gives 2 (italic).
		jLabelDocumento.setFont(jLabelDocumento.getFont().deriveFont(jLabelDocumento.getFont().getStyle() | Font.BOLD));
		// Placeholder texts like this one are replaced with localized text in abrir when the
		// window opens.
		jLabelDocumento.setText("jLabel1");
		
		jTextFieldDocumento.setFont(jTextFieldDocumento.getFont().deriveFont(jTextFieldDocumento.getFont().getStyle() & ~Font.BOLD));
		jTextFieldDocumento.setText("jTextField1");
		
		jPasswordClave.setFont(jPasswordClave.getFont().deriveFont(jPasswordClave.getFont().getStyle() & ~Font.BOLD));
		jPasswordClave.setText("jPasswordField1");
		
		jLabelClave.setFont(jLabelClave.getFont().deriveFont(jLabelClave.getFont().getStyle() | Font.BOLD));
		jLabelClave.setText("jLabel3");
		
		jButtonDocumento.setFont(jButtonDocumento.getFont().deriveFont(jButtonDocumento.getFont().getStyle() & ~Font.BOLD));
		jButtonDocumento.setText("jButton1");
		jButtonDocumento.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				
				jButtonAbrirSelectorDeFichero(evt);
			}
		});
		
		jButtonFirmarTarjeta.setFont(jButtonFirmarTarjeta.getFont().deriveFont(jButtonFirmarTarjeta.getFont().getStyle() & ~Font.BOLD));
		jButtonFirmarTarjeta.setText("jButton3");
		jButtonFirmarTarjeta.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				
				jButtonFirmarTarjeta(evt);
			}
		});
		
		jProgressBar.setFont(jProgressBar.getFont().deriveFont(jProgressBar.getFont().getStyle() & ~Font.BOLD));
		
		jButtonCreditos.setFont(jButtonCreditos.getFont().deriveFont(jButtonCreditos.getFont().getStyle() & ~Font.BOLD));
		jButtonCreditos.setText("jButton4");
		jButtonCreditos.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				
				accionAbrirCreditos(evt);
			}
		});
		
		GroupLayout layout = new GroupLayout(jFrame.getContentPane());
		jFrame.getContentPane().setLayout(layout);
		
		// The buttons sit in a non-resizable parallel group. The two buttons with Short.MAX_VALUE
		// stretch to the widest preferred width in the group, while the document button keeps its
		// own width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addGap(21, 21, 21)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabelDocumento, GroupLayout.DEFAULT_SIZE, 77, Short.MAX_VALUE)
							.addComponent(jLabelClave))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jPasswordClave, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE)
							.addComponent(jTextFieldDocumento, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE)))
					.addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
					.addComponent(jButtonCreditos, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jButtonFirmarTarjeta, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jButtonDocumento))
				.addGap(23, 23, 23))
		);
		
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addGap(24, 24, 24)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelDocumento)
					.addComponent(jTextFieldDocumento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jButtonDocumento))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jButtonFirmarTarjeta)
						.addComponent(jPasswordClave, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(jLabelClave))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
					.addComponent(jButtonCreditos))
				.addGap(25, 25, 25))
		);
		
		// The size is computed once here, from the placeholder texts. The frame is not resizable,
		// and abrir changes the texts without repacking.
		jFrame.pack();
	}
	
	/**
	 * Inicializa la ventana asignando los valores a los componentes.
	 * Muestra el mensaje comercial de la aplicación.
	 * @param evt - Evento asociado al momento transcurrido tras la creación de la ventana.
	 */
	private void abrir(WindowEvent evt) {
		
		jFrame.setIconImage(Funciones.iniciar_icono());
		jFrame.setTitle(leng("_titulo"));
		jLabelDocumento.setText(leng("_etiqueta_documento"));
		// Cleared so that the empty-selection check fails until a document is picked.
		jTextFieldDocumento.setText("");
		jButtonDocumento.setText(leng("_boton_documento_seleccionar"));
		jLabelClave.setText(leng("_etiqueta_pin"));
		jPasswordClave.setText("");
		jButtonFirmarTarjeta.setText(leng("_boton_procesar"));
		// JProgressBar's default range is 0 to 100, so the bar starts full.
		jProgressBar.setValue(100);
		jButtonCreditos.setText(leng("_boton_creditos"));
		jLabelDocumento.setToolTipText(leng("_tip_documento_seleccionar"));
		jTextFieldDocumento.setToolTipText(leng("_tip_documento_seleccionar"));
		jButtonDocumento.setToolTipText(leng("_tip_documento_seleccionar"));
		jLabelClave.setToolTipText(leng("_tip_pin"));
		jPasswordClave.setToolTipText(leng("_tip_pin"));
		jButtonFirmarTarjeta.setToolTipText(leng("_tip_procesar"));
		jButtonCreditos.setToolTipText(leng("_tip_creditos"));
		
		/* Mensaje comercial. */
		Funciones.mostrarMensajeComercial(jFrame);
		
		/* LOG */
		log.info(leng("_ventana_principal_inicializada"));
	}
	
	/**
	 * Permite la selección del documento/s donde se realizan el proceso de firma.
	 * @param evt - evento asociado a la acción de selección del documento/s.
	 */
	private void jButtonAbrirSelectorDeFichero(ActionEvent evt) {
		
		/* Carga el selector de documentos. */
		jFileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
		jFileChooser.setSelectedFiles(null);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Several files can be chosen. The text field then holds them as one string, which Tarea
		// parses back with StringToFileArray, so that method must read what FileArrayToString
		// writes.
		jFileChooser.setMultiSelectionEnabled(true);
		
		/* Muestra el selector de documentos en la ventana.
		 * Si se aceptan, actualiza la cadena con los documentos seleccionados. */
		if(jFileChooser.showOpenDialog(jFrame) == JFileChooser.APPROVE_OPTION)
			jTextFieldDocumento.setText(Funciones.FileArrayToString(jFileChooser.getSelectedFiles()));
		
		/* LOG */
		if(jTextFieldDocumento.getText().compareTo("") > 0)
			log.info(leng("_documento_seleccionado") + jTextFieldDocumento.getText());
		else
			log.info(leng("_documento_no_seleccionado"));
	}
	
	/**
	 * Comprueba si se puede realizar el proceso.
	 * - Se ha seleccionado algún documento?.
	 * - Todas las entradas determinan un documento valido?.
	 * - Se ha escrito algún caracter de la clave?.
	 * Si todas las comprobaciones han sido validas,
	 * se procede ejecutar el proceso de firma con tarjeta.
	 * @param evt - Evento asociado a la acción del botón de firmar documento.
	 */
	private void jButtonFirmarTarjeta(ActionEvent evt) {
		
		/* int raiser para maniobrar las excepciones. */
		int raiser = 0;		
		// Throwing this null reference raises a NullPointerException, which lands in the catch
		// below; raiser then tells which check failed.
		Exception error = null;
		
		try {
			
			raiser = 1;
			/* Si no existe documentos. */
			if(jTextFieldDocumento.getText().compareTo("")<=0) 
				throw error;

			raiser = 2;
			/* Comprueba si se ha seleccionado un documento valido. */
			File[] fichero = Funciones.StringToFileArray(jTextFieldDocumento.getText());
			if (! Funciones.FileArrayIsFile(fichero)) 
				throw error;
			
			// Any exception from here on, including one from building or starting Tarea, is
			// reported with the PIN message.
			raiser = 3;
			/* Si la clave a permanecido sin escribirse. */
			if(jPasswordClave.getPassword().length<1)
				throw error;
			
			/* Ejecuta la tarea planificada en la ventana.
			 * Invocando a la clase Tarea.java. */			
			Tarea hilo = new Tarea(this);
			// Tarea runs on its own thread. This handler returns at once, and the count below is
			// logged while signing may already be under way.
			hilo.start();
			
			log.info(leng("_cantidad_documentos") + fichero.length);
			
		} catch(Exception e) {
			
			// raiser is set to 1 before any statement that can throw, so the value 0 never reaches
			// this switch.
			switch(raiser) {
				case 1:
					log.error(leng("_mensaje_lista_documentos_vacio") + ": " + e.toString());
					JOptionPane.showMessageDialog(jFrame, leng("_mensaje_lista_documentos_vacio"), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
					break;
				case 2:
					log.error(leng("_mensaje_documento_error") + ": " + e.toString());
					JOptionPane.showMessageDialog(jFrame, leng("_mensaje_documento_error"), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
					break;
				case 3:
					log.error(leng("_clave_incorrecta") + ": " + e.toString());
					JOptionPane.showMessageDialog(jFrame, leng("_clave_incorrecta"), leng("_titulo_mensaje_error"), JOptionPane.ERROR_MESSAGE);
					break;
			}
		}
	}
}
