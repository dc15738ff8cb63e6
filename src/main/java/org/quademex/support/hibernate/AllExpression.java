/*
 * A Hibernate Criterion that always renders as the SQL condition (1=1) and binds no parameters, so
 * it can stand where a criterion is required without filtering any rows.
 */
package org.quademex.support.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.TypedValue;

/**
 * 始终为真的条件
 */
public class AllExpression implements Criterion {

	private static final long serialVersionUID = 691204967809562594L;

	@Override
	public TypedValue[] getTypedValues(Criteria crit, CriteriaQuery criteriaQuery) throws HibernateException {
		// No placeholders appear in the SQL, so there are no values to bind.
		return new TypedValue[] {};
	}

	@Override
	public String toSqlString(Criteria crit, CriteriaQuery criteriaQuery) throws HibernateException {
		return "(1=1)";
	}
}
