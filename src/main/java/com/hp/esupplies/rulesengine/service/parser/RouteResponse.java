package com.hp.esupplies.rulesengine.service.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the outcome of one rules-engine reply: the action to perform, the error, or both. Each
 * stays null until its setter is called.
 */
public class RouteResponse {

	/** Action to be performed */
	private RouteAction		action;

	/** Error Content */
	private ErrorResponse	mErrorResponse;

	/**
	 * Route Action to be be performed. Contains the action type and parameters
	 * required to make that action happen
	 */
	public static class RouteAction {

		/** Action Type e.g., open URL, download File */
		private String						actionType;

		/** The Parameters required for that action */
		private final List<ActionParameter>	mParam	= new ArrayList<ActionParameter>();

		/**
		 * A parameter required for the action e.g., For HTTP(s) Navigation the parameters may be the URL
		 * itself
		 */
		public static class ActionParameter {

			/** Parameter Name */
			private String				name;

			/** Values for the given parameter */
			private final List<String>	parameterValues	= new ArrayList<String>();

			/**
			 * @return the name
			 */
			public String getName() {
				return name;
			}

			@Override
			public String toString() {
				return "ActionParameter{" + "name='" + name + '\'' + ", parameterValues=" + parameterValues + '}';
			}

			/**
			 * Param name
			 * 
			 * @param aName
			 */
			public void setName(String aName) {
				name = aName;
			}

			/**
			 * Parameter values
			 * 
			 * @return the attributes
			 */
			public List<String> getParameterValues() {
				// The list is created empty and is final, so this never returns null. It is the
				// live list, so a caller's changes show in this parameter.
				return parameterValues;
			}

			/**
			 * Add parameter value
			 * 
			 * @param aPV
			 */
			public void addParameterValue(String aPV) {
				// Values keep the order they were added, so one parameter can carry several
				// values. Duplicates are kept as given.
				parameterValues.add(aPV);
			}

		}

		@Override
		public String toString() {
			return "RouteAction{" + "mParam=" + mParam + ", actionType='" + actionType + '\'' + '}';
		}

		/**
		 * Action type
		 * 
		 * @return the actionType
		 */
		public String getActionType() {
			return actionType;
		}

		/**
		 * Set the action type
		 * 
		 * @param aActionType
		 */
		public void setActionType(String aActionType) {
			actionType = aActionType;
		}

		/**
		 * Action parameters
		 * 
		 * @return the mParam
		 */
		public List<ActionParameter> getParam() {
			// Never null, and it is the live list, so a caller's changes show in this action.
			return mParam;
		}

		/**
		 * Add new action param
		 * 
		 * @param aActionParameter
		 */
		public void addActionParameter(ActionParameter aActionParameter) {
			// Parameters keep the order they were added; nothing checks for a repeated name.
			mParam.add(aActionParameter);
		}

	}

	/**
	 * Error content found when serialising from XML
	 */
	public static class ErrorResponse {

		/** Error Code */
		private int		mErrorCode;

		/** Description */
		private String	mDescription;

		/**
		 * Error code
		 * 
		 * @return the errorCode
		 */
		public int getErrorCode() {
			// This is 0 when no code was set, so 0 alone doesn't tell a missing code from a real
			// one.
			return mErrorCode;
		}

		@Override
		public String toString() {
			return "ErrorResponse{" + "mErrorCode=" + mErrorCode + ", mDescription='" + mDescription + '\'' + '}';
		}

		/**
		 * Set error code
		 * 
		 * @param aErrorCode
		 */
		public void setErrorCode(int aErrorCode) {
			mErrorCode = aErrorCode;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return mDescription;
		}

		/**
		 * Set description
		 * 
		 * @param aDescription
		 */
		public void setDescription(String aDescription) {
			mDescription = aDescription;
		}
	}

	@Override
	public String toString() {
		return "RouteResponse{" + "action=" + action + ", mErrorResponse=" + mErrorResponse + '}';
	}

	/**
	 * Error Response
	 * 
	 * @return the errorResponse
	 */
	public ErrorResponse getErrorResponse() {
		return mErrorResponse;
	}

	/**
	 * Set Error Response
	 * 
	 * @param aErrorResponse
	 */
	public void setErrorResponse(ErrorResponse aErrorResponse) {
		mErrorResponse = aErrorResponse;
	}

	/**
	 * Set Action to be perfomed
	 * 
	 * @param aRA
	 */
	public void setAction(RouteAction aRA) {
		action = aRA;
	}

	/**
	 * Get the action
	 * 
	 * @return the action
	 */
	public RouteAction getAction() {
		return action;
	}
}
