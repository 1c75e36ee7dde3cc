/*
 * HTTP verbs with which a REST request can be executed.
 */
package com.sollenor.tasks2.rest;

public enum RequestMethod
{
    GET,
    PUT,
    POST
}
