/*
 * Outcome codes a background worker records after a REST call.
 */
package com.sollenor.tasks2.rest;

public enum WorkerStatus 
{
	OK,
	AccessDenied,
	NotFound,
	Exception,
	NotLoggedIn,
	TimeOut,
	EmptyURL
}
