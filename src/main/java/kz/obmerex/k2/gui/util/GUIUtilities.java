package kz.obmerex.k2.gui.util;

import java.awt.Color;

/**
 * Класс для хранения различных констант, методов и т.п.
 * для GUI 
 */
public class GUIUtilities {	
	
	// Цвета
	public final static Color FORM_COLOR = Color.WHITE;
	public final static Color BUTTON_COLOR = Color.WHITE;
	public final static Color RSA_CERT = Color.PINK;
	public final static Color GOST_CERT = Color.CYAN;
	public final static Color AUTHENTICATE = Color.PINK;
	public final static Color SIGNATURE = Color.CYAN;
	public final static Color AUTH_AND_SIGN = Color.ORANGE;
	public final static Color DEF = Color.LIGHT_GRAY;
	
}
