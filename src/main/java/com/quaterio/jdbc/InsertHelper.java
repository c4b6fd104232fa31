/*
 * Runs one insert statement built by BaseModel and binds the values from t.insert() in map order.
 * For a GeneratedEntity, it prepares the statement to return generated keys and passes the first
 * column of the first key row to setId. The method returns the same object it was given.
 */
package com.quaterio.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class InsertHelper<T extends Entity> {
	
	private String sql;
	private T t;
	private boolean needToGenerate;
	
	static InsertHelper<Entity> create(String sql, 
			Entity t) {
		return new InsertHelper<Entity>(sql, t);
	}
	
	private InsertHelper(String sql, T t) {
		this.sql = sql;
		this.t = t;
		// Decided once, at construction, and used both to prepare the statement and to read back
		// the generated key.
		this.needToGenerate = t instanceof GeneratedEntity;
	}
	
	public T insert() {
		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = getStatement(conn, sql)) {
			
			BaseModel.Counter counter = new BaseModel.Counter();

			t.insert().get().forEach((key, value) -> {
				try {
					stmt.setObject(++counter.count, value);
				} catch (Exception e) {
					throw new SoltDBException(e);
				}
			});

			stmt.executeUpdate();

			if(needToGenerate) {
				GeneratedEntity ge = (GeneratedEntity) t;
				
				ResultSet rsg = stmt.getGeneratedKeys();
				// If the driver returns no key row, the id is left unchanged.
				if (rsg.next()) {
					ge.setId(rsg.getLong(1));
				}
				
				return t;
			}
			
		} catch(SQLException e) {
			throw new SoltDBException(e);
		}
		return t;
	}
	
	private PreparedStatement getStatement(Connection conn, String sql) throws SQLException {
		return needToGenerate 
				? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) 
				: conn.prepareStatement(sql);
	}
	
}
