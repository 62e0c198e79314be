package com.valsalia.sql;

import java.sql.ParameterMetaData;

/**
 * Builds the ParameterMetaData of a prepared statement.
 */
final class ParameterMetaDataFactory {

	private ParameterMetaDataFactory() {
	}

	/**
	 * @param results        the compiled statements of the handle (all opened); the parameters
	 *                       are numbered over the whole text, so their count is enough here
	 * @param parameterCount the number of parameters of the text
	 */
	static ParameterMetaData createParameterMetaData(Object[] results, int parameterCount) {
		return new HxttParameterMetaData(new String[parameterCount]);
	}
}
