/*
 * Holds one category's id, title, colour and sort position. The id is fixed at construction while
 * the other fields can change, and toString returning the title is what an ArrayAdapter shows.
 */
package com.belsanor.newsfeed.rss.dao.model;

/**
 * Row of the category table. Spinners show it by its title.
 */
public class Category {
	private int id;
	private String title;
	private int color;
	private int order;

	public Category(int id, String title, int color, int order) {
		this.id = id;
		this.title = title;
		this.color = color;
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String toString() {
		return title;
	}
}
