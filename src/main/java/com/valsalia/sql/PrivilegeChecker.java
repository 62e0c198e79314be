/*
 * Decides access by evaluating stored grant arguments. grantColumns and each denyRules entry are
 * arrays of indices into grantArgs, and access holds only if every indexed argument resolves to
 * true for the given source and URL. Once closed is set, checkAccess refuses access.
 */
package com.valsalia.sql;

import com.valsalia.expr.ExpressionUtil;

import java.sql.SQLException;

class PrivilegeChecker {
	
    protected boolean closed = false;
    protected boolean readOnly;
    protected Object grantArgs[] = null;
    protected int grantColumns[] = null;
    protected int grantRules[][][] = (int[][][])null;
    protected int denyRules[][][] = (int[][][])null;
    protected GrantSource grantSources[][];
    
    boolean checkAccess(int grantSrc, String connectUrl) throws SQLException {
        if(closed)
            return false;
        else
            return checkAll(grantArgs, grantColumns, grantSrc, connectUrl);
    }

    protected boolean checkRuleAccess(int grp, int selectedRuleId, int grantSrc, String connectUrl) throws SQLException {
        return checkAll(grantArgs, denyRules[grp][selectedRuleId], grantSrc, connectUrl);
    }

    /**
     * A null index array allows access, and so does an empty one; example: {0, 2} tests
     * grantArgs[0] then grantArgs[2] and stops at the first false.
     */
    private final static boolean checkAll(Object grantArgs[], int grantChecker[], int grantSrc, String connectUrl) throws SQLException {
    	if(grantChecker == null){
    		return true;
    	}
        for(int i = 0; i < grantChecker.length; i++)
            if(!ExpressionUtil.resolveBoolean((grantArgs[grantChecker[i]]),grantSrc,connectUrl))
                return false;
        return true;
    }
    
}
