/*
 * Tests Model against a live database reached through ConnectionManager, with tables created once
 * by createTables and emptied by empty before each test, so every test starts with no rows. Two
 * entities cover the two key styles: Pair, whose two-column key the caller supplies, and Member,
 * whose id the database generates. Tests write through Model and read back through Model's find
 * and count or through plain JDBC. Where clauses use ? placeholders bound in order from a value
 * list.
 */
package com.quaterio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs every job through Model.instance and ConnectionManager against the database of
 * db.properties.
 */
class ModelTest {
	
	/**
	 * Two-column key; its insert() map is ordered name, b, a, unlike the table's a, b, name.
	 */
	static class Pair implements Entity {
		int a;
		int b;
		String name;
		
		Pair(int a, int b, String name) {
			this.a = a;
			this.b = b;
			this.name = name;
		}
		
		/**
		 * The map names both key columns, so find with it can match at most one row of the
		 * composite primary key.
		 */
		public Param id() {
			return Param.instance("a", a).put("b", b);
		}
		
		public Param insert() {
			return Param.instance("name", name).put("b", b).put("a", a);
		}
	}
	
	/**
	 * Its insert() map leaves out id so the table's auto_increment column assigns it; setId takes
	 * the generated value, as insertHandsBackTheGeneratedKey checks.
	 */
	static class Member implements GeneratedEntity {
		long id;
		String name;
		int age;
		
		Member(long id, String name, int age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}
		
		public Param id() {
			return Param.instance("id", id);
		}
		
		public Param insert() {
			return Param.instance("name", name).put("age", age);
		}
		
		public void setId(long id) {
			this.id = id;
		}
	}
	
	/**
	 * Reads columns by name; SQLException is wrapped in SoltDBException so it can leave the
	 * lambda.
	 */
	private final Model<Pair> pairs = Model.instance(Pair.class, rs -> {
		try {
			return new Pair(rs.getInt("a"), rs.getInt("b"), rs.getString("name"));
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
	});
	
	private final Model<Member> members = Model.instance(Member.class, rs -> {
		try {
			return new Member(rs.getLong("id"), rs.getString("name"), rs.getInt("age"));
		} catch (SQLException e) {
			throw new SoltDBException(e);
		}
	});
	
	@BeforeAll
	static void createTables() throws SQLException {
		try (Connection conn = ConnectionManager.get();
				Statement stmt = conn.createStatement()) {
			// The key (a, b) matches Pair.id(); card references member, which
			// truncateParentAndChild depends on.
			stmt.execute("create table if not exists pair (a int, b int, name varchar(50), primary key (a, b))");
			stmt.execute("create table if not exists member (id bigint auto_increment primary key, "
					+ "name varchar(50), age int)");
			stmt.execute("create table if not exists card (id bigint auto_increment primary key, "
					+ "member_id bigint, foreign key (member_id) references member (id))");
		}
	}
	
	@BeforeEach
	void empty() {
		// Lists member before card even though card references member.
		ConnectionManager.truncate(List.of("member", "card", "pair"));
	}
	
	/**
	 * Ages 30, 40 and 50 are the values the where-clause tests count on.
	 */
	private void insertMembers() {
		members.insert(new Member(0, "ann", 30));
		members.insert(new Member(0, "bob", 40));
		members.insert(new Member(0, "cy", 50));
	}
	
	private static List<String> names(List<Member> list) {
		// Sorting makes the assertions independent of the order rows come back in.
		return list.stream().map(m -> m.name).sorted().toList();
	}
	
	@Test
	void insertPutsEachValueOfTheMapInItsOwnColumn() throws SQLException {
		// Reading back by position through JDBC makes any mismatch between map order and column
		// order visible.
		pairs.insert(new Pair(1, 2, "x"));
		
		try (Connection conn = ConnectionManager.get();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select a, b, name from pair")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
			assertEquals("x", rs.getString(3));
		}
	}
	
	@Test
	void insertHandsBackTheGeneratedKey() {
		Member ann = new Member(0, "ann", 30);
		Member bob = new Member(0, "bob", 40);
		
		assertSame(ann, members.insert(ann));
		members.insert(bob);
		
		// Different ids show each row got its own generated key rather than the 0 passed in.
		assertNotEquals(ann.id, bob.id);
		assertEquals("bob", members.find(Param.instance("id", bob.id)).name);
	}
	
	@Test
	void findByKeyColumns() {
		pairs.insert(new Pair(1, 1, "a"));
		pairs.insert(new Pair(1, 2, "b"));
		pairs.insert(new Pair(2, 1, "c"));
		
		// Key (1, 2) matches only the second row; (2, 2) matches none, so find gives null.
		assertEquals("b", pairs.find(new Pair(1, 2, null).id()).name);
		assertNull(pairs.find(new Pair(2, 2, null).id()));
	}
	
	@Test
	void findWithWhere() {
		insertMembers();
		
		// Only bob qualifies: ann at 30 fails the age test and cy is excluded by name.
		assertEquals(List.of("bob"), names(members.find("age > ? and name <> ?", List.of(35, "cy"))));
		// Both a null and an empty where clause select every row.
		assertEquals(3, members.find(null, null).size());
		assertEquals(3, members.find("", null).size());
	}
	
	@Test
	void count() {
		assertEquals(0, members.count(null, null));
		
		insertMembers();
		
		// Bob at 40 and cy at 50 qualify.
		assertEquals(2, members.count("age >= ?", List.of(40)));
		assertEquals(3, members.count(null, null));
	}
	
	@Test
	void updateChangesTheMatchingRows() {
		insertMembers();
		
		// Values bind set placeholders first, then the where one: "old" and 99 for the set, 40 for
		// the where, so bob and cy change.
		assertEquals(2, members.update("name = ?, age = ?", "age >= ?", List.of("old", 99, 40)));
		assertEquals(List.of("ann", "old", "old"), names(members.find(null, null)));
		assertEquals(2, members.count("age = ?", List.of(99)));
	}
	
	@Test
	void deleteRemovesTheMatchingRows() {
		insertMembers();
		
		// Ann matches by age and bob by name; only cy remains.
		assertEquals(2, members.delete("age < ? or name = ?", List.of(35, "bob")));
		assertEquals(List.of("cy"), names(members.find(null, null)));
	}
	
	@Test
	void truncateParentAndChild() throws SQLException {
		Member ann = members.insert(new Member(0, "ann", 30));
		
		try (Connection conn = ConnectionManager.get();
				PreparedStatement stmt = conn.prepareStatement("insert into card (member_id) values(?)")) {
			stmt.setLong(1, ann.id);
			stmt.executeUpdate();
		}
		
		// The card row points at ann, so member is emptied while a child row still refers to it.
		ConnectionManager.truncate(List.of("member", "card"));
		
		assertEquals(0, members.count(null, null));
		try (Connection conn = ConnectionManager.get();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select count(*) from card")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
	
	@Test
	void missingArgumentsAreRefused() {
		List<Object> param = List.of(1);
		
		// Each call leaves out a required part: a null key, an empty set or where clause, or a
		// null value list.
		assertThrows(SoltDBException.class, () -> members.find((Param) null));
		assertThrows(SoltDBException.class, () -> members.update("", "id = ?", param));
		assertThrows(SoltDBException.class, () -> members.update("age = ?", "", param));
		assertThrows(SoltDBException.class, () -> members.update("age = 1", "id = 1", null));
		assertThrows(SoltDBException.class, () -> members.delete("", param));
		assertThrows(SoltDBException.class, () -> members.delete("id = 1", null));
	}
	
	@Test
	void rejectedStatementKeepsTheSQLException() {
		SoltDBException e = assertThrows(SoltDBException.class,
				() -> members.find("nosuch = ?", List.of(1)));
		
		// Column nosuch does not exist in member, so the database rejects the statement and its
		// SQLException must survive as the cause.
		assertInstanceOf(SQLException.class, e.getCause());
	}
	
}
