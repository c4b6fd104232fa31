/*
 * Entity whose database-generated key InsertHelper writes back via setId.
 */
package com.quaterio.jdbc;

public interface GeneratedEntity extends Entity {
	
	void setId(long id);
	
}
