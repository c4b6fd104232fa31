/*
 * Runs SQL against one entity's table, which is the entity class's simple name in lower case, and
 * opens a new JDBC connection for each call. Each method fills a statement template and binds
 * values to its ? marks by position with setObject, numbering from 1 in iteration order. It then
 * executes the statement. Reads turn rows into objects with the supplied mapper, and inserts go
 * through InsertHelper. A SQLException is rethrown as the unchecked SoltDBException.
 */
package com.quaterio.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class BaseModel<T extends Entity> implements Model<T> {
	
	/**
	 * For example, a class named User gives the table name user.
	 */
	private Class<T> entity;
	/**
	 * Applied to the ResultSet after rs.next() has moved to a row, so it should read only the
	 * current row.
	 */
	private Function<ResultSet, T> mapper;
	
	/**
	 * The trailing space lets "where " be appended straight after the table name.
	 */
	private static final String SELECT = "select * from %s ";
	private static final String COUNT = "select count(*) from %s ";
	private static final String INSERT = "insert into %s (%s) values(%s)";
	private static final String DELETE = "delete from %s where %s";
	private static final String UPDATE = "update %s set %s where %s";
	
	BaseModel(Class<T> entity, Function<ResultSet, T> mapper) {
		this.entity = entity;
		this.mapper = mapper;
	}
	
	
	/**
	 * The cast is needed because InsertHelper.create gives back an InsertHelper<Entity>, whose
	 * insert returns the same object as an Entity.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T insert(T t) {
		
		// Builds the column list and one ? per column in map order; {name, age} gives "(name, age)
		// values(?, ?)". InsertHelper reads t.insert() again to bind values, so both reads must
		// yield the keys in the same order.
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		// A holder object is used because a lambda cannot reassign a captured local variable.
		Status status = new Status();
		
		t.insert().get().forEach((key, value) -> {
			
			if (!status.first) {
				columns.append(", ");
				values.append(", ");
			}
			
			columns.append(key);
			values.append("?");
			
			status.first = false;
		});
		
		String sql = String.format(INSERT, entity.getSimpleName().toLowerCase(), 
				columns.toString(), values.toString());
		
		return (T) InsertHelper.create(sql, t).insert();
	}

	/**
	 * Each key of the id becomes an ANDed condition; {a:1, b:2} gives "where a = ? and b = ? ".
	 * Only the first matching row is mapped, and the method returns null when no row matches.
	 */
	@Override
	public T find(Param id) {

		if (id == null) {
			throw new SoltDBException("ID must not be null.");
		}
		
		StringBuilder sql = new StringBuilder(String.format(SELECT, entity.getSimpleName().toLowerCase()));
		sql.append("where ");
		Counter counter = new Counter();
		Status status = new Status();
		
		id.get().forEach((key, value) -> {
			if (!status.first) {
				sql.append("and ");
			}
			sql.append(key).append(" = ? ");
			status.first = false;
		});
		
		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
			
			// Binds values in the same map order that wrote the ? marks, so placeholder n receives
			// the nth value.
			id.get().forEach((key, value) -> {
				try {
					stmt.setObject(++counter.count, value);
				} catch (Exception e) {
					// setObject throws a checked SQLException, which cannot leave the lambda, so
					// it is wrapped here.
					throw new SoltDBException(e);
				}
			});
			
			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				return mapper.apply(rs);
			}

		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
		
		return null;
	}

	/**
	 * The where text is added as given, with param values filling its ? marks in list order. A
	 * null or empty where selects every row, and a null param binds nothing. The method returns an
	 * empty list when no rows match.
	 */
	@Override
	public List<T> find(String where, List<Object> param) {
		
		StringBuilder sql = new StringBuilder(String.format(SELECT, entity.getSimpleName().toLowerCase()));
		
		if (where != null && !where.isEmpty()) {
			sql.append("where ").append(where);
		}
		
		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
			
			Counter counter = new Counter();
			
			if (param != null) {
				param.forEach(value -> {
					try {
						stmt.setObject(++counter.count, value);
					} catch (Exception e) {
						throw new SoltDBException(e); 
					}
				});
			}
			
			ResultSet rs = stmt.executeQuery();
			List<T> list = new ArrayList<>();
			
			while(rs.next()) {
				list.add(mapper.apply(rs));
			}
			
			return list;
			
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
	}

	/**
	 * Values are bound by position across the whole statement, so param must list the values for
	 * the ? marks in set first, then those in where. The method returns the number of rows
	 * affected.
	 */
	@Override
	public int update(String set, String where, List<Object> param) {
		
		if (set == null || set.isEmpty()) {
			throw new SoltDBException("Set string must not be null nor empty.");
		}
		
		if (where == null || where.isEmpty()) {
			throw new SoltDBException("Where String must not be null nor empty");
		}
		
		if (param == null) {
			throw new SoltDBException("Param must not be null!");
		}
		
		String sql = String.format(UPDATE, entity.getSimpleName().toLowerCase(), set, where);
		
		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			
			Counter counter = new Counter();
			
			param.forEach(value -> {
				try {
					stmt.setObject(++counter.count, value);
				} catch (Exception e) {
					throw new SoltDBException(e); 
				}
			});
			
			return stmt.executeUpdate();
			
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
		
	}
	
	/**
	 * An empty or null where is refused, so this method cannot delete every row. The method
	 * returns the number of rows removed.
	 */
	@Override
	public int delete(String where, List<Object> param) {
		
		String sql = String.format(DELETE, entity.getSimpleName().toLowerCase(), where);
		
		if (where == null || where.isEmpty()) {
			throw new SoltDBException("Where String must not be null nor empty");
		}
		
		if (param == null) {
			throw new SoltDBException("Param must not be null!");
		}
		
		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			
			Counter counter = new Counter();
			
			param.forEach(value -> {
				try {
					stmt.setObject(++counter.count, value);
				} catch (Exception e) {
					throw new SoltDBException(e); 
				}
			});
			
			return stmt.executeUpdate();
			
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
	}
	
	static class Status {
		boolean first = true;
	}
	
	/**
	 * Shared with InsertHelper for the same 1-based, pre-increment parameter numbering.
	 */
	static class Counter {
		int count = 0;
	}

	/**
	 * Binds the optional where and its params in the same way as the list find, then reads the
	 * single count(*) column. If no row is returned, the method returns 0.
	 */
	@Override
	public int count(String where, List<Object> param) {
		
		StringBuilder sql = new StringBuilder(String.format(COUNT, entity.getSimpleName().toLowerCase()));
		
		if (where != null && !where.isEmpty()) {
			sql.append("where ").append(where);
		}

		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
			
			Counter counter = new Counter();
			
			if (param != null) {
				param.forEach(value -> {
					try {
						stmt.setObject(++counter.count, value);
					} catch (Exception e) {
						throw new SoltDBException(e);
					}
				});
			}
			
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				return rs.getInt(1);
			}
			
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
		return 0;
	}

}
