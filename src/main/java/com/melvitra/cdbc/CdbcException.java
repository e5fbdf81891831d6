/*
 * Subtype of ServletException whose four constructors pass their arguments straight to the
 * superclass, so it can be thrown wherever ServletException is declared.
 */
package com.melvitra.cdbc;

import javax.servlet.ServletException;

public class CdbcException extends ServletException {

    public CdbcException() {
        super();
    }
  
  public CdbcException(String message) {
    super(message);
  }
  
  public CdbcException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public CdbcException(Throwable cause) {
    super(cause);
  }
}
