/*
 * Wraps a DASL Query node; the package-private constructor limits creation to this package, and a
 * null query fails at once with NullPointerException.
 */
package com.dranero.dtr.client.lib.deltavlib.search;

import com.dranero.dtr.client.lib.protocol.requests.dasl.Query;

public class Constraint {
  
  private Query query;

  Constraint(Query query) {
    if(query == null) {
      throw new NullPointerException();
    }
    this.query = query;
  }

  public Query queryElement() {
    return this.query;
  }
  
  public String toString() {
    return query.toString();
  }

}
