/*
 * Gives JavaMail the fixed user name and password that EnviarEmail passes in, creating a new
 * PasswordAuthentication for each request.
 */
package co.com.torviza.metrologia.utils;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class miAutenticador extends Authenticator {
  private String user = null;
  private String password = null;

  public miAutenticador(String nam, String pass) {
    user = nam; password = pass;
  }

  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(user, password);
  }
}
