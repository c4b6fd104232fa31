/*
 * CRUD operations for one entity type. instance returns a BaseModel whose entity class names the
 * table and whose mapper converts each result row.
 */
package com.quaterio.jdbc;

import java.sql.ResultSet;
import java.util.List;
import java.util.function.Function;

public interface Model<T extends Entity>{
	
	T insert(T t);
	T find(Param id);
	List<T> find(String where, List<Object> param);
	int count(String where, List<Object> param);
	int update(String set, String where, List<Object> param);
	int delete(String where, List<Object> param);
	
	static <T extends Entity> Model<T> instance(Class<T> entity, Function<ResultSet, T> mapper) {
		return new BaseModel<>(entity, mapper);
	}
}
