/*
 * Vector whose containsKey tests, through contains and equals, whether k is one of its elements.
 */
package com.pelrivo.lib;

import java.io.Serializable;
import java.util.Vector;

public class TransactionListTyp extends Vector implements Serializable {
    
    public boolean containsKey(String k) {
      return super.contains(k);
    }

}
