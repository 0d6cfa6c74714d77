/*
 * Tests GraphQLUtils and GraphQLQueryExampleBuilder against src/test/resources/schema.graphql,
 * which is parsed once before all tests and shared read-only. Most tests build requests,
 * operations and interfaces directly. The loading tests go through file: URLs so that
 * DefinitionContext runs end to end, and the logging test captures log4j output to check the
 * failures that only return null.
 */
package com.eviware.soapui.impl.graphql.utils;

import com.eviware.soapui.impl.graphql.GraphQLInterface;
import com.eviware.soapui.impl.graphql.GraphQLOperation;
import com.eviware.soapui.impl.graphql.GraphQLOperationGroup;
import com.eviware.soapui.impl.graphql.GraphQLRequest;
import com.eviware.soapui.impl.support.DefinitionContext;
import com.eviware.soapui.impl.support.definition.support.InvalidDefinitionException;
import com.eviware.soapui.model.iface.Interface;
import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.GraphQL;
import graphql.introspection.IntrospectionQuery;
import graphql.language.FieldDefinition;
import graphql.language.ListType;
import graphql.language.NonNullType;
import graphql.language.ObjectTypeDefinition;
import graphql.language.TypeName;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.UnExecutableSchemaGenerator;
import graphql.schema.idl.errors.SchemaProblem;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GraphQLUtilsTest
{
	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	private static final Path SCHEMA_FILE = Path.of( "src/test/resources/schema.graphql" );

	private static TypeDefinitionRegistry registry;

	@BeforeAll
	static void loadSchema() throws Exception
	{
		registry = GraphQLUtils.getGraphQLDefinition( Files.readString( SCHEMA_FILE ) );
	}

	private static GraphQLRequest request( String definitionUrl, String type )
	{
		// Builds the whole chain of request, operation and interface; the URL is read only when a
		// test asks for the schema.
		return new GraphQLRequest( new GraphQLOperation( new GraphQLInterface( definitionUrl ), type ) );
	}

	private static List<String> fieldNames( TypeDefinitionRegistry definitionRegistry, String typeName )
	{
		// orElseThrow fails the test when the type is absent or is not an object type; names keep
		// their declared order.
		return definitionRegistry.getType( typeName, ObjectTypeDefinition.class ).orElseThrow()
				.getFieldDefinitions().stream().map( FieldDefinition::getName ).collect( Collectors.toList() );
	}

	@Test
	void loadsDefinitionOnlyWithSchemaBlock()
	{
		// The schema's Query type is expected to declare user, search and node, in that order.
		assertEquals( List.of( "user", "search", "node" ), fieldNames( registry, "Query" ) );
		// Valid SDL is still rejected, with this exact message, when it has no schema block.
		InvalidDefinitionException noSchema = assertThrows( InvalidDefinitionException.class,
				() -> GraphQLUtils.getGraphQLDefinition( "type Query { a: Int }" ) );
		assertEquals( "The definition does not contain the \"schema\" element.", noSchema.getMessage() );
		// A syntax error surfaces as graphql-java's own SchemaProblem, not as
		// InvalidDefinitionException.
		assertThrows( SchemaProblem.class, () -> GraphQLUtils.getGraphQLDefinition( "schema { query: Query } type Query {" ) );
	}

	@Test
	void turnsIntrospectionResultIntoSdl() throws Exception
	{
		// Produces a real introspection result: the registry becomes a schema without resolvers,
		// the standard introspection query runs over it, and the result is serialized to JSON.
		GraphQL graphQL = GraphQL.newGraphQL( UnExecutableSchemaGenerator.makeUnExecutableSchema( registry ) ).build();
		String introspectionResult = new ObjectMapper().writeValueAsString(
				graphQL.execute( IntrospectionQuery.INTROSPECTION_QUERY ).toSpecification() );

		// Round trip: the introspection JSON becomes SDL, which is parsed again; it must hold a
		// schema block naming Query first and keep User's field order.
		TypeDefinitionRegistry parsed = new SchemaParser().parse( GraphQLUtils.parseIntrospectionQueryResult( introspectionResult ) );

		assertEquals( "Query", parsed.schemaDefinition().orElseThrow().getOperationTypeDefinitions().get( 0 ).getTypeName().getName() );
		assertEquals( fieldNames( registry, "User" ), fieldNames( parsed, "User" ) );
	}

	@Test
	void tellsWhetherTextSeemsToBeSchema()
	{
		// Parseable SDL counts even without a schema block; empty, null and truncated text do not.
		assertTrue( GraphQLUtils.seemsToBeGraphQLSchema( "type Query { a: Int }" ) );
		assertFalse( GraphQLUtils.seemsToBeGraphQLSchema( "" ) );
		assertFalse( GraphQLUtils.seemsToBeGraphQLSchema( null ) );
		assertFalse( GraphQLUtils.seemsToBeGraphQLSchema( "type Query {" ) );
	}

	@Test
	void formatsSchemaAndQuery()
	{
		String formatted = GraphQLUtils.formatGraphQLSchema( "schema { query: Q } type Q { b: Int a: [String!] }" );
		// Fields are indented by two spaces and keep their order, b before a, and the formatted
		// text parses again.
		assertTrue( formatted.contains( "type Q {\n  b: Int\n  a: [String!]\n}" ), formatted );
		assertEquals( List.of( "b", "a" ), fieldNames( new SchemaParser().parse( formatted ), "Q" ) );

		// A query loses its query keyword when formatted, while a mutation keeps its keyword.
		assertEquals( "{\n  user(id: 1) {\n    name\n  }\n}\n", GraphQLUtils.formatGraphQLQueryString( "query{user(id:1){name}}" ) );
		assertEquals( "mutation {\n  add\n}\n", GraphQLUtils.formatGraphQLQueryString( "mutation{add}" ) );
	}

	@Test
	void tellsQueryFromMutation()
	{
		// file:unused is never opened, since only the operation's type string is compared.
		GraphQLRequest queryRequest = request( "file:unused", "query" );
		assertTrue( GraphQLUtils.isQuery( queryRequest ) );
		assertFalse( GraphQLUtils.isMutation( queryRequest ) );
		// The checks accept requests, operations, groups and type strings; a null string and a
		// subscription group match neither.
		assertTrue( GraphQLUtils.isMutation( new GraphQLOperation( null, "mutation" ) ) );
		assertFalse( GraphQLUtils.isQuery( new GraphQLOperation( null, "mutation" ) ) );
		assertTrue( GraphQLUtils.isQuery( new GraphQLOperationGroup( "query" ) ) );
		assertFalse( GraphQLUtils.isMutation( new GraphQLOperationGroup( "subscription" ) ) );
		assertFalse( GraphQLUtils.isQuery( ( String )null ) );
	}

	@Test
	void findsSchemaBehindRequestOrInterface()
	{
		// Reads the schema file through its file: URL and must give the same Mutation fields as
		// the shared registry.
		TypeDefinitionRegistry found = GraphQLUtils.getTypeDefinitionRegistry( request( SCHEMA_FILE.toUri().toString(), "query" ) );
		assertEquals( fieldNames( registry, "Mutation" ), fieldNames( found, "Mutation" ) );

		// A request with no operation gives null instead of throwing.
		assertNull( GraphQLUtils.getTypeDefinitionRegistry( new GraphQLRequest( null ) ) );
		// An interface of type rest must give null; its context getter throws AssertionError if it
		// is asked for.
		assertNull( GraphQLUtils.getTypeDefinitionRegistry( new Interface()
		{
			public String getInterfaceType()
			{
				return "rest";
			}

			public DefinitionContext<?> getDefinitionContext()
			{
				throw new AssertionError( "the definition of another interface type is not read" );
			}
		} ) );
	}

	@Test
	void logsDefinitionThatWontLoad() throws Exception
	{
		StringWriter log = new StringWriter();
		// Captures the GraphQLUtils logger's output in memory; the appender stays attached after
		// the test ends.
		Logger.getLogger( GraphQLUtils.class ).addAppender( new WriterAppender( new SimpleLayout(), log ) );
		// Parseable SDL without a schema block, in a temporary file deleted when the JVM exits.
		Path noSchemaBlock = Files.writeString( Files.createTempFile( "noschema", ".graphql" ), "type Query { a: Int }" );
		noSchemaBlock.toFile().deleteOnExit();

		// A definition without a schema block and a missing file both give null, and the log must
		// name the cause and the path.
		assertNull( GraphQLUtils.getTypeDefinitionRegistry( new GraphQLInterface( noSchemaBlock.toUri().toString() ) ) );
		assertNull( GraphQLUtils.getTypeDefinitionRegistry( new GraphQLInterface( "file:/no/such/schema.graphql" ) ) );

		assertTrue( log.toString().contains( "does not contain the \"schema\" element" ), log.toString() );
		assertTrue( log.toString().contains( "/no/such/schema.graphql" ), log.toString() );
	}

	@Test
	void walksSchema()
	{
		// Operation kinds are looked up through the schema block; an unknown kind, or a registry
		// without a schema block, gives null.
		assertEquals( "Mutation", GraphQLUtils.getOperationsDefinition( registry, "mutation" ).getName() );
		assertNull( GraphQLUtils.getOperationsDefinition( registry, "other" ) );
		assertNull( GraphQLUtils.getOperationsDefinition( new SchemaParser().parse( "type Query { a: Int }" ), "query" ) );

		FieldDefinition user = GraphQLUtils.getOperationDefinition( GraphQLUtils.getOperationsDefinition( registry, "query" ), "user" );
		assertEquals( "User", GraphQLUtils.getTypeName( user.getType() ) );
		assertNull( GraphQLUtils.getOperationDefinition( null, "user" ) );

		// [User!]! written out; the wrappers are stripped to reach the named type User.
		NonNullType listOfUsers = new NonNullType( new ListType( new NonNullType( new TypeName( "User" ) ) ) );
		assertEquals( "User", GraphQLUtils.getTypeDefinition( registry, listOfUsers ).orElseThrow().getName() );
		assertEquals( "User", GraphQLUtils.getTypeName( listOfUsers ) );

		// The test expects SearchResult and UserFilter to count as object types, and Role, the
		// built-in String and an unknown name not to.
		assertTrue( GraphQLUtils.isObjectType( registry, "SearchResult" ) );
		assertTrue( GraphQLUtils.isObjectType( registry, "UserFilter" ) );
		assertFalse( GraphQLUtils.isObjectType( registry, "Role" ) );
		assertFalse( GraphQLUtils.isObjectType( registry, "String" ) );
		assertFalse( GraphQLUtils.isObjectType( registry, "Unknown" ) );
	}

	@Test
	void buildsSamples()
	{
		// Nested object fields are expanded one level deep: friends lists scalar fields but no
		// friends of its own.
		String userSelection = "{ id, name, age, role, friends { id, name, age, role } }";
		// Expected samples: a string argument becomes "string", the id argument becomes the fixed
		// literal shown, and the enum argument becomes READER.
		assertEquals( "query { user(id: \"3fa85f64-5717-4562-b3fc-2c963f66afa6\") " + userSelection + " }",
				GraphQLQueryExampleBuilder.buildQuerySample( registry, "user" ) );
		assertEquals( "mutation { addUser(name: \"string\", role: READER) " + userSelection + " }",
				GraphQLQueryExampleBuilder.buildMutationSample( registry, "addUser" ) );
		assertEquals( "subscription { userAdded " + userSelection + " }",
				GraphQLQueryExampleBuilder.buildSubscriptionSample( registry, "userAdded" ) );
		// A field that is not on the Query type gives an empty sample.
		assertEquals( "", GraphQLQueryExampleBuilder.buildQuerySample( registry, "addUser" ) );

		assertEquals( "subscription {\n  userAdded {\n    id\n    name\n    age\n    role\n    friends {\n      id\n      name\n      age\n      role\n    }\n  }\n}\n",
				GraphQLQueryExampleBuilder.buildFormattedSubscriptionSample( registry, "userAdded" ) );
		// The formatted variants equal the plain sample passed through formatGraphQLQueryString.
		assertEquals( GraphQLUtils.formatGraphQLQueryString( GraphQLQueryExampleBuilder.buildMutationSample( registry, "addUser" ) ),
				GraphQLQueryExampleBuilder.buildFormattedMutationSample( registry, "addUser" ) );
	}

	@Test
	void buildsArgumentsAndSelectionsOfEveryKind()
	{
		// An input-object argument becomes an object literal of sample values, an enum list
		// becomes [READER], and a result with several possible types becomes one inline fragment
		// per type.
		assertEquals( "query { search(filter: { name: \"string\", minAge: 0 }, roles: [READER]) "
						+ "{ ... on User { id, name, age, role, friends { id, name, age, role } }, ... on Group { title } } }",
				GraphQLQueryExampleBuilder.buildQuerySample( registry, "search" ) );
		assertEquals( "query { node(id: \"3fa85f64-5717-4562-b3fc-2c963f66afa6\") { id } }",
				GraphQLQueryExampleBuilder.buildQuerySample( registry, "node" ) );
	}
}
