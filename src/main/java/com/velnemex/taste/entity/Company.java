/*
 * Holds a company id, a name, a branch count and a list of Shop objects; only the list can be read
 * back.
 */
package com.velnemex.taste.entity;

import java.util.List;

/**
 * 
 * 公司，list为其分店
 */
public class Company {
	private long companyId;
	private String name;
	/**
	 * The branch count is stored separately from list, so it need not match the list's size.
	 */
	private int subbranchShopCount;
	private List<Shop> list;

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubbranchShopCount(int subbranchShopCount) {
		this.subbranchShopCount = subbranchShopCount;
	}

	public List<Shop> getList() {
		return list;
	}

	public void setList(List<Shop> list) {
		this.list = list;
	}
}
