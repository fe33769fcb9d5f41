package com.dranero.dtr.client.lib.deltavlib.search;

/**
 * Builds Constraint trees: leaf comparisons, patterns and existence tests, combined through the
 * binary overload and createNegation.
 */
public interface IConstraintFactory {
  
  /**
   * Creates a constraint with comparison operator e.g.
   * name eq 'exampleDocument.doc' or version gt 'version/subversion' etc.
   * 
   * @param propName name of the property
   * @param value
   * @param compOperator
   * 
   * @return instance of {@link Constraint}
   */
  public Constraint createConstraint(String propName, String value, CompareOperator compOperator);
  
  /**
   * Example: name eq 'exampleDocument.doc' or name eq 'otherDocument.doc'
   * 
   * @param leftOperand
   * @param and
   * @param rightOperand
   */
  public Constraint createConstraint(Constraint leftOperand, LogicalOperator and,
      Constraint rightOperand);

  /**
   * Example: propName 'Paslock' like '100%'
   * 
   * @param propName Property Name w/o namespace
   * @param string value
   */
  public Constraint createPattternConstraint(String propName, String string);

  /**
   * Negate the input constraint
   * 
   * @param inputConstraint
   */
  public Constraint createNegation(Constraint inputConstraint);
  
  /**
   * Example: propName isdefined
   * 
   * @param propName Name of the property w/o namespace
   */
  public Constraint createIsDefined(String propName);

  /**
   * Example: iscollection
   */
  public Constraint createIsCollection();

  /**
   * Example: contains content e.g. 'london'
   * @param string
   */
  public Constraint createContentConstraint(String string);

}
