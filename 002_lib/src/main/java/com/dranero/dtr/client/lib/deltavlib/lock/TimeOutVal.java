package com.dranero.dtr.client.lib.deltavlib.lock;

/**
 * Describes the time out value for lock, 
 * which is obtained by calling a constructor being provided by the implementing subclasses. 
 * The whole class is immutable. 
 *  
 */
public abstract class TimeOutVal {

	private long seconds;
	
	/**
	 * Instances come only from createInSeconds and INFINITE. INFINITE stores -1, which is how
	 * getSeconds() reports that no specific time applies.
	 */
	protected TimeOutVal(long seconds) {		
		this.seconds = seconds;
	}	
		
	/**
	 * Returns the string representation of this instance. The strings "Infinite" or "Second-" followed by the number of seconds are possible values in this context.
	 * 
	 * @return the string representation of this instance.
	 */
	public abstract String toString();
	
	/**
	 * Returns the number of seconds of this instance if a specific time is required in seconds, otherwise -1.
	 */
	public long getSeconds() {
		return this.seconds;
	}

	/**
	 * Creates a time-out value for seconds.
	 * 
	 * @param seconds >= 0
	 * @return time-out value in seconds
	 */
	public static TimeOutVal createInSeconds(long seconds) {
		return new TimeOutVal(seconds) {
					public String toString() {
						// For example, createInSeconds(3600) prints as "Second-3600".
						return new StringBuffer().append("Second-").append(this.getSeconds()).toString();
					}							
		};
	}

	/**
	 * Represents a time-out value for no limitation. 
	 * 
	 */
	public static final TimeOutVal INFINITE = new TimeOutVal(-1L) {
			public String toString() {
				return "Infinite";
			}			
		};
		
	
}
