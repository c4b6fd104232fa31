/*
 * Persistable row: id() gives key columns, insert() gives inserted columns.
 */
package com.quaterio.jdbc;

public interface Entity {
	
	Param id();
	Param insert();
	
}
