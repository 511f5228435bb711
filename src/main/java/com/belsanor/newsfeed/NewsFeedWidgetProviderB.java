/*
 * Inherits every behaviour unchanged; its widget ids are collected together with the parent's in
 * onUpdate.
 */
package com.belsanor.newsfeed;

public class NewsFeedWidgetProviderB extends NewsFeedWidgetProvider {

}
