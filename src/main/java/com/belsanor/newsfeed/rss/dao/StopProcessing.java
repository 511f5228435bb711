/*
 * Unchecked signal thrown from the SAX handler to end parsing early.
 */
package com.belsanor.newsfeed.rss.dao;

public class StopProcessing extends RuntimeException {
}
