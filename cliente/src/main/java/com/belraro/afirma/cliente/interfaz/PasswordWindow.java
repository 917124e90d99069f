/*
 * Asks for a certificate store password in a modal Swing dialog each time NSS calls back, and
 * counts failed attempts between calls. NSS calls getPasswordFirstAttempt first and
 * getPasswordAgain after each rejected password. Throwing GiveUpException tells it to stop asking.
 */
package com.belraro.afirma.cliente.interfaz;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.mozilla.jss.util.Password;
import org.mozilla.jss.util.PasswordCallback;
import org.mozilla.jss.util.PasswordCallbackInfo;

/**
 * Ventana que pide a NSS la contrase&ntilde;a de un almacen. Tras una contrase&ntilde;a incorrecta
 * la pide de nuevo, tantas veces como se indique; despues, o si se cancela, se abandona.
 */
public class PasswordWindow implements PasswordCallback {

	private final int reintentos;
	/**
	 * Reset by each first attempt, so the limit applies to one login, not to the whole life of the
	 * object.
	 */
	private int intentos = 0;

	public PasswordWindow(int reintentos) {
		this.reintentos = reintentos;
	}

	public Password getPasswordFirstAttempt(PasswordCallbackInfo info) throws GiveUpException {
		intentos = 0;
		return pedirPassword("Introduzca la contrase\u00f1a de " + info.getName() + ":");
	}

	public Password getPasswordAgain(PasswordCallbackInfo info) throws GiveUpException {
		// Prompts at most reintentos + 1 times per login. With reintentos 2, the third rejected
		// password makes this call give up. With 0, the first rejection gives up.
		if (++intentos > reintentos)
			throw new GiveUpException("Demasiados intentos fallidos");
		return pedirPassword("Contrase\u00f1a incorrecta. Introduzca de nuevo la contrase\u00f1a de " + info.getName() + ":");
	}

	private Password pedirPassword(String mensaje) throws GiveUpException {
		final JPasswordField campo = new JPasswordField(20);
		JOptionPane panel = new JOptionPane(new Object[] {mensaje, campo}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialogo = panel.createDialog("Contrase\u00f1a del almac\u00e9n de certificados");
		// Puts the caret in the password field whenever the dialog gains focus, so typing goes
		// there without a click.
		dialogo.addWindowFocusListener(new WindowAdapter() {
			public void windowGainedFocus(WindowEvent e) {
				campo.requestFocusInWindow();
			}
		});
		// The dialog from createDialog is modal, so this blocks until the user answers or closes
		// it.
		dialogo.setVisible(true);
		dialogo.dispose();
		// Cancel and closing the window both count as giving up. Calling equals on the OK constant
		// also copes with a null value.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(panel.getValue()))
			throw new GiveUpException("Cancelado por el usuario");
		return new Password(campo.getPassword());
	}
}
