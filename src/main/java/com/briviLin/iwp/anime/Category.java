package com.briviLin.iwp.anime;

/**
 * Holds a category's display name, which CategoryAdapter shows as the row title.
 */
public class Category {

	private String name;

	public Category(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
