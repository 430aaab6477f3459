/*
 * Template for repeating an action: execute calls redo at least once and repeats it while three
 * checks all pass. The attempt count must stay within times, the optional timeout must not have
 * elapsed since execute began, and the subclass's getCondition must hold. A value of zero or less
 * for times or timeout removes that limit, and getResult returns the last attempt's value.
 */
package com.cytavex.dubbox.plugin.util;

public abstract class RetryStrategy {
	
	private final int times;
	private long start;
	private long timeout = -1;
	private Object result;
	
	public RetryStrategy(int times) {
		this.times = times;
	}
	
	public void execute() {
		
		this.start = System.currentTimeMillis();
		
		// needRetry sees 1, 2, 3... after each run, so with times 3 the checks pass three times
		// and redo can run four times.
		int i = 1;
		do {
			result = redo();
		} while(needRetry(i++));
		
	}
	
	public Object getResult() {
		return result;
	}
	
	public abstract boolean getCondition();
	
	public abstract Object redo() ;
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	private boolean needRetry(int current) {
		
		return (timeout <= 0 || System.currentTimeMillis() - start < timeout)
				&&
			   (times <= 0    || current <= times)
				&&
			   getCondition();
	}
	
	public static void main(String[] args) {
		
		final int sum = 100;
		
		new RetryStrategy(10) {
			
			private int s;
			
			@Override
			public boolean getCondition() {
				
				return s <= sum;
			}
			
			@Override
			public Object redo() {
				
				System.out.println("redo " +s);
				return (s += 10);
			}
		}.execute();
	}
}
