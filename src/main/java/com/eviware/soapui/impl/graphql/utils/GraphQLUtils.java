/*
 * Static helpers for GraphQL schemas, queries and operation metadata. They parse and check SDL
 * into a TypeDefinitionRegistry, turn introspection JSON into SDL, and reformat schemas and query
 * strings. The isQuery and isMutation overloads label requests, operations and operation groups by
 * their type string. The registry helpers go from a request or interface to its registry, then to
 * a root operation type, then to a field, then to the type behind any list or non-null wrappers.
 * The only shared state is the logger and the immutable printer options used by both printing
 * paths.
 */
package com.eviware.soapui.impl.graphql.utils;

import com.eviware.soapui.config.GraphQLOperationGroupEnumConfig;
import com.eviware.soapui.impl.graphql.GraphQLOperation;
import com.eviware.soapui.impl.graphql.GraphQLOperationGroup;
import com.eviware.soapui.impl.graphql.GraphQLRequest;
import com.eviware.soapui.impl.graphql.support.GraphQLInterfaceDefinition;
import com.eviware.soapui.impl.support.DefinitionContext;
import com.eviware.soapui.impl.support.definition.support.InvalidDefinitionException;
import com.eviware.soapui.model.iface.Interface;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.iface.Request;
import com.eviware.soapui.support.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.introspection.IntrospectionResultToSchema;
import graphql.language.AstPrinter;
import graphql.language.Document;
import graphql.language.EnumTypeDefinition;
import graphql.language.FieldDefinition;
import graphql.language.ListType;
import graphql.language.NonNullType;
import graphql.language.OperationTypeDefinition;
import graphql.language.ScalarTypeDefinition;
import graphql.language.SchemaDefinition;
import graphql.language.Type;
import graphql.language.TypeDefinition;
import graphql.language.TypeName;
import graphql.parser.Parser;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphqlTypeComparatorRegistry;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.SchemaPrinter;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.UnExecutableSchemaGenerator;
import graphql.schema.idl.errors.SchemaProblem;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class GraphQLUtils
{
	/**
	 * Thrown by getGraphQLDefinition when the text parses but declares no schema block.
	 */
	private static final String NO_SCHEMA_IN_DEFINITION_ERROR_MESSAGE = "The definition does not contain the \"schema\" element.";

	private static final Logger logger = LogManager.getLogger( GraphQLUtils.class );

	/**
	 * AS_IS_REGISTRY keeps types in their parsed order instead of sorting them. Leaving out
	 * introspection types keeps the built-in double-underscore types out of the output.
	 * includeSchemaDefinition asks the printer to emit the schema block that getGraphQLDefinition
	 * requires.
	 */
	private static final SchemaPrinter.Options SCHEMA_PRINTER_OPTIONS =
			SchemaPrinter.Options.defaultOptions()
					.includeDirectives( true )
					.includeIntrospectionTypes( false )
					.includeScalarTypes( true )
					.includeSchemaDefinition( true )
					.setComparators( GraphqlTypeComparatorRegistry.AS_IS_REGISTRY );

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private GraphQLUtils()
	{
	}

	/**
	 * Parse GraphQL definition, rejecting it if it has no "schema" element.
	 */
	@Nullable
	public static TypeDefinitionRegistry getGraphQLDefinition( String graphQLDefinition ) throws InvalidDefinitionException
	{
		// SchemaParser throws the unchecked SchemaProblem on invalid SDL, and that propagates to
		// the caller instead of becoming an InvalidDefinitionException.
		TypeDefinitionRegistry definition = new SchemaParser().parse( graphQLDefinition );

		// For example, "type Query { a: Int }" parses but is rejected here because it lacks an
		// explicit "schema { query: Query }" block.
		if( definition != null && definition.schemaDefinition().isEmpty() )
		{
			throw new InvalidDefinitionException( NO_SCHEMA_IN_DEFINITION_ERROR_MESSAGE );
		}

		return definition;
	}

	/**
	 * Jackson reads the JSON into a map, and only its "data" member, the introspection payload, is
	 * kept. That member is wrapped in an ExecutionResult because IntrospectionResultToSchema takes
	 * one; it builds an SDL Document, which is then printed. Malformed JSON raises
	 * JsonProcessingException.
	 */
	public static String parseIntrospectionQueryResult( String introspectionResult ) throws JSONException, JsonProcessingException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		// The anonymous TypeReference subclass keeps the generic type, so Jackson builds a
		// Map<String, Object> rather than a raw map.
		Map<String, Object> introspectionResultMap = objectMapper.readValue( introspectionResult, new TypeReference<Map<String, Object>>()
		{
		} );
		ExecutionResult introspectionResultData = ExecutionResultImpl.newExecutionResult()
				.data( introspectionResultMap.get( "data" ) )
				.build();
		Document schemaDocument = new IntrospectionResultToSchema().createSchemaDefinition( introspectionResultData );

		return new SchemaPrinter( SCHEMA_PRINTER_OPTIONS ).print( schemaDocument );
	}

	/**
	 * Returns true when the content is non-empty and parses without a SchemaProblem. Unlike
	 * getGraphQLDefinition, it does not require a schema block.
	 */
	public static boolean seemsToBeGraphQLSchema( String content )
	{
		if( StringUtils.isNullOrEmpty( content ) )
		{
			return false;
		}

		try
		{
			SchemaParser schemaParser = new SchemaParser();
			schemaParser.parse( content );

			return true;
		}
		catch( SchemaProblem schemaProblem )
		{
			return false;
		}
	}

	/**
	 * Reprints SDL in the shared printer layout. The unexecutable generator needs no runtime
	 * wiring, so the schema can be built from SDL alone. A SchemaProblem from parsing or building
	 * reaches the caller.
	 */
	public static String formatGraphQLSchema( String content )
	{
		SchemaParser schemaParser = new SchemaParser();
		TypeDefinitionRegistry definitionRegistry = schemaParser.parse( content );

		//Always create a GraphQLSchema as an unexecutable schema
		GraphQLSchema graphQLSchema = UnExecutableSchemaGenerator.makeUnExecutableSchema( definitionRegistry );

		return new SchemaPrinter( SCHEMA_PRINTER_OPTIONS ).print( graphQLSchema );
	}

	//region Utils

	public static boolean isQuery( GraphQLRequest request )
	{
		return isQuery( request.getType() );
	}

	public static boolean isMutation( GraphQLRequest request )
	{
		return isMutation( request.getType() );
	}

	public static boolean isQuery( GraphQLOperation operation )
	{
		return isQuery( operation.getType() );
	}

	public static boolean isMutation( GraphQLOperation operation )
	{
		return isMutation( operation.getType() );
	}

	public static boolean isQuery( GraphQLOperationGroup operationGroup )
	{
		return isQuery( operationGroup.getType() );
	}

	public static boolean isMutation( GraphQLOperationGroup operationGroup )
	{
		return isMutation( operationGroup.getType() );
	}

	/**
	 * Every isQuery and isMutation overload ends here, comparing the type string with the string
	 * form of the QUERY or MUTATION enum constant.
	 */
	public static boolean isQuery( String type )
	{
		return StringUtils.sameString( type, GraphQLOperationGroupEnumConfig.QUERY.toString() );
	}

	public static boolean isMutation( String type )
	{
		return StringUtils.sameString( type, GraphQLOperationGroupEnumConfig.MUTATION.toString() );
	}

	/**
	 * Reprints the query in AstPrinter's canonical layout; the Parser throws on invalid query
	 * syntax.
	 */
	public static String formatGraphQLQueryString( String queryString )
	{
		Document document = new Parser().parseDocument( queryString );
		return AstPrinter.printAst( document );
	}

	//endregion

	//region TypeDefinitionRegistry utils

	public static TypeDefinitionRegistry getTypeDefinitionRegistry( Request request )
	{
		// A request with no operation has no interface to take a definition from, so it yields
		// null.
		Operation operation = request.getOperation();
		if( operation == null )
		{
			return null;
		}

		return getTypeDefinitionRegistry( operation.getInterface() );
	}

	public static TypeDefinitionRegistry getTypeDefinitionRegistry( Interface service )
	{
		// Returns null for non-"graphql" interfaces, before the cast below could fail on another
		// definition type.
		if( !StringUtils.sameString( service.getInterfaceType(), "graphql" ) )
		{
			return null;
		}

		DefinitionContext definitionContext = service.getDefinitionContext();
		try
		{
			GraphQLInterfaceDefinition graphQLInterfaceDefinition =
					( GraphQLInterfaceDefinition ) definitionContext.getInterfaceDefinition();

			return graphQLInterfaceDefinition.getGraphQLDefinition();
		}
		catch( Exception e )
		{
			// A failure while loading or casting the definition is only logged, so callers get the
			// same null as for a non-GraphQL interface.
			logger.error( e.getMessage(), e );
		}

		return null;
	}

	/**
	 * Matches operationsType against the operation names in the schema block and returns the root
	 * type that entry names. For example, with "schema { query: RootQuery }" and "query", it finds
	 * the entry for RootQuery and looks that type up in the registry. Returns null when there is
	 * no schema block, no matching entry, or no such type.
	 */
	public static TypeDefinition getOperationsDefinition( TypeDefinitionRegistry definitionRegistry, String operationsType )
	{
		Optional<SchemaDefinition> schemaDefinition = definitionRegistry.schemaDefinition();
		if( schemaDefinition.isEmpty() )
		{
			return null;
		}

		Optional<OperationTypeDefinition> operationTypeDefinition = schemaDefinition.get().getOperationTypeDefinitions()
				.stream()
				.filter( currentTypeDefinition -> currentTypeDefinition
						.getName()
						.equals( operationsType ) )
				.findFirst();

		if( operationTypeDefinition.isEmpty() )
		{
			return null;
		}

		Optional<TypeDefinition> typeDefinition = definitionRegistry.getType( operationTypeDefinition.get().getTypeName() );
		return typeDefinition.orElse( null );
	}

	/**
	 * Scans the type's child nodes for the first FieldDefinition whose name matches exactly.
	 * Non-field children are skipped. Returns null for a null type, which lets it take
	 * getOperationsDefinition's result directly.
	 */
	public static FieldDefinition getOperationDefinition( TypeDefinition typeDefinition, String operationName )
	{
		if( typeDefinition == null )
		{
			return null;
		}

		for( Object node : typeDefinition.getChildren() )
		{
			if( node instanceof FieldDefinition )
			{
				FieldDefinition fieldDefinition = ( FieldDefinition ) node;
				if( fieldDefinition.getName().equals( operationName ) )
				{
					return fieldDefinition;
				}
			}
		}

		return null;
	}

	/**
	 * Unwraps NonNullType and ListType recursively down to the TypeName, then looks that name up.
	 * For example, "[User!]!" is NonNull(List(NonNull(User))), and the lookup is done for "User".
	 * Returns empty for any other Type node or an undefined name.
	 */
	public static Optional<TypeDefinition> getTypeDefinition( TypeDefinitionRegistry definitionRegistry, Type type )
	{
		if( type instanceof TypeName )
		{
			return definitionRegistry.getType( ( ( TypeName ) type ).getName() );
		}
		else if( type instanceof NonNullType )
		{
			return getTypeDefinition( definitionRegistry, ( ( NonNullType ) type ).getType() );
		}
		else if( type instanceof ListType )
		{
			return getTypeDefinition( definitionRegistry, ( ( ListType ) type ).getType() );
		}

		return Optional.empty();
	}

	/**
	 * True for any defined type other than a scalar or enum, so interfaces, unions and input types
	 * count too. False when the name is not in the registry.
	 */
	public static boolean isObjectType( TypeDefinitionRegistry definitionRegistry, String typeName )
	{
		Optional<TypeDefinition> typeDefinition = definitionRegistry.getType( typeName );

		if( typeDefinition.isPresent() )
		{
			return !( typeDefinition.get() instanceof ScalarTypeDefinition || typeDefinition.get() instanceof EnumTypeDefinition );
		}

		return false;
	}

	//endregion

	//region Graphql Type utils

	public static String getTypeName( Type type )
	{
		// Uses the same unwrapping as getTypeDefinition but returns the bare name without a
		// lookup, and "" for any other Type node.
		if( type instanceof TypeName )
		{
			return ( ( TypeName ) type ).getName();
		}
		else if( type instanceof NonNullType )
		{
			return getTypeName( ( ( NonNullType ) type ).getType() );
		}
		else if( type instanceof ListType )
		{
			return getTypeName( ( ( ListType ) type ).getType() );
		}

		return "";
	}

	//endregion
}
