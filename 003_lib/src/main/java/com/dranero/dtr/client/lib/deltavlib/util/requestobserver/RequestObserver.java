package com.dranero.dtr.client.lib.deltavlib.util.requestobserver;

/**
 *  In order to make possible the observation of the sent requests, this class starts
 *	the observation of the requests and returns  object of the class {@link com.dranero.dtr.client.lib.deltavlib.util.requestobserver.RequestObservationResult RequestObservationResult}. The class RequestObservationResult allows access to the
 *	sent request. For detailed information look at:<BR><BR>{@link com.dranero.dtr.client.lib.deltavlib.util.requestobserver.RequestObserver#start() start()}.
 *
 */
public class RequestObserver {
	
	/**
	 * All observer state lives in this one process-wide instance behind static methods.
	 */
	private static final RequestObserver instance = new RequestObserver();
	private RequestObserverOptions options = new RequestObserverOptions();
	private RequestObservationResult results = new RequestObservationResult();
	private boolean isObserving = false;
	
	private RequestObserver() {
	}
	
	public static RequestObserverOptions getOptions() {
		return instance.options;
	}

	/**
	 *  This method starts the observation of the requests.
	 *  <BR>
	 *  <BR>There are two possibilities:<BR>
	 *  <BR><LI>You start the request observation in one method and end it in this method by calling <CODE>restart()</CODE>.<BR></LI>
	 *  <LI>You start the observation in a special method, stop it by <CODE>stop()</CODE> in another method and continue it in another method calling <CODE>continueObservation()</CODE></LI>
	 *
	 *	@see RequestObserver#stop() stop()
	 *	@see RequestObserver#restart() restart()
	 *	@see RequestObserver#continueObservation() continueObservation()
	 * 
	 */
	public static void start() {
		// A start while already observing keeps the current results. Only a start from the stopped
		// state discards the previous run.
		if (!instance.isObserving) {
			instance.results = new RequestObservationResult();
			instance.isObserving = true;
		}
	}
	
	/**
	 *  Stops the observation of the requests.
	 *  <BR>
	 *  <BR>There are two possibilities:<BR>
	 *  <BR><LI>You start the request observation in one method and end it in this method by calling stop().</LI>
	 *  <LI>You start the observation in a special method, stop it by stop() in another method and continue it in another method calling <CODE>continueObservation()</CODE></LI>
	 *
	 *	@return the results of the request observation
	 * 
	 */
	public static IRequestObservationResult stop() {
		// Results are kept after stopping. A later continueObservation appends to this same
		// object, so a result returned here can keep growing.
		instance.isObserving = false;
		return instance.results;
	}
	
	/**
	 *  Starts a new observation run and returns the results of the current
	 *	observation run. Intended to be used if you are certain that the observation
	 *	will always be stopped by this call.
	 *  <BR>
	 *  <BR>There are two possibilities if you need the results from the observation:<BR>
	 *  <BR><LI>You start the request observation in one method and end it in this method by calling stop().</LI>
	 *  <LI>You start the observation in a special method and continue it in another method calling <CODE>continueObservation()</CODE></LI>
	 *
	 *	@return the results of the former request observation
	 * 
	 */
	public static IRequestObservationResult restart() {
		// Stop must come first: start only creates fresh results when isObserving is false. The
		// returned object belongs to the run that just ended.
		IRequestObservationResult result = stop();
		start();
		return result;
	}
	
	/**
	 *  Continues an already started request  observation. After completion of the needed parts of your program code you have to stop the observation by calling <CODE>stop()</CODE>.
	 *
	 */
	public static void continueObservation() {
		// Does not reset results. Without a prior start, requests go to the initial empty result
		// or to the last stopped run.
		instance.isObserving = true;
	}
	
	public static boolean isObserving() {
		return instance.isObserving;
	}
	
	public static void addRequest(Request request) {
		// Requests added while stopped are dropped. This method does not consult the options.
		if (isObserving()) {
			instance.results.addRequest(request);
		}
	}

}
