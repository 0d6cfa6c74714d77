/*
 * Builds example GraphQL operation strings from a parsed schema registry. A public entry picks
 * query, mutation or subscription; buildQueryString looks up the named root field and writes
 * "keyword { name(args) selection }"; the formatted variants pass that text through
 * GraphQLUtils.formatGraphQLQueryString. Output types become selection sets by recursing through
 * object fields, interface fields and union inline fragments, with scalar and enum fields written
 * as bare names. Argument types become literal values filled from fixed samples. Two name sets
 * carried through the recursion stop cycles: one for object types in selections and one for input
 * objects in argument values.
 */
package com.eviware.soapui.impl.graphql.utils;

import com.eviware.soapui.support.StringUtils;

import graphql.language.DirectivesContainer;
import graphql.language.EnumTypeDefinition;
import graphql.language.EnumValueDefinition;
import graphql.language.FieldDefinition;
import graphql.language.InputObjectTypeDefinition;
import graphql.language.InputValueDefinition;
import graphql.language.InterfaceTypeDefinition;
import graphql.language.ListType;
import graphql.language.ObjectTypeDefinition;
import graphql.language.ScalarTypeDefinition;
import graphql.language.Type;
import graphql.language.TypeDefinition;
import graphql.language.TypeName;
import graphql.language.UnionTypeDefinition;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class GraphQLQueryExampleBuilder {

	/*
	 * The Int scalar type represents non-fractional signed whole numeric values.
	 * Int can represent values between -(2^31) and 2^31 - 1.
	 */
	public static final String STANDARD_SCALAR_INT_DEFINITIONS = "Int";

	/*
	 * The Float scalar type represents signed double-precision fractional values
	 * as specified by [IEEE 754]
	 */
	public static final String STANDARD_SCALAR_FLOAT_DEFINITIONS = "Float";

	/*
	 * The String scalar type represents textual data, represented as UTF-8
	 * character sequences. The String type is most often used by GraphQL to
	 * represent free-form human-readable text.
	 */
	public static final String STANDARD_SCALAR_STRING_DEFINITIONS = "String";

	/*
	 * The Boolean scalar type represents true or false
	 */
	public static final String STANDARD_SCALAR_BOOLEAN_DEFINITIONS = "Boolean";

	/*
	 * The ID scalar type represents a unique identifier, often used to refetch an
	 * object or as key for a cache. The ID type appears in a JSON response as a
	 * String; however, it is not intended to be human-readable. When expected as
	 * an input type, any string (such as "4") or integer (such as 4) input value
	 * will be accepted as an ID.
	 */
	public static final String STANDARD_SCALAR_ID_DEFINITIONS = "ID";

	/*
	 * Long type extends number
	 */
	public static final String EXTENDED_SCALAR_LONG_DEFINITIONS = "Long";

	/*
	 * BigInteger type extends number
	 */
	public static final String EXTENDED_SCALAR_BIGINTEGER_DEFINITIONS = "BigInteger";

	/*
	 * BigDecimal type extends number
	 */
	public static final String EXTENDED_SCALAR_BIGDECIMAL_DEFINITIONS = "BigDecimal";

	/*
	 * Short type extends number
	 */
	public static final String EXTENDED_SCALAR_SHORT_DEFINITIONS = "Short";

	/*
	 * Char type represents a single character as a String.
	 */
	public static final String EXTENDED_SCALAR_CHAR_DEFINITIONS = "Char";

	/**
	 * Sample literals for argument values. The string-like ones already include their double
	 * quotes, so they can be inserted unchanged as GraphQL string literals.
	 */
	private static final String SAMPLE_CHAR_FIELD_VALUE = "\"c\"";
	private static final String SAMPLE_ID_FIELD_VALUE = "\"3fa85f64-5717-4562-b3fc-2c963f66afa6\"";
	private static final String SAMPLE_STRING_FIELD_VALUE = "\"string\"";
	/**
	 * getScalarValue turns the numeric and boolean samples into text, for example 1.1f becomes
	 * "1.1" through Float.toString and 0 becomes "0".
	 */
	private static final int SAMPLE_INT_FIELD_VALUE = 0;
	private static final float SAMPLE_FLOAT_FIELD_VALUE = 1.1f;
	private static final boolean SAMPLE_BOOLEAN_FIELD_VALUE = true;
	private static final String SAMPLE_DATE_FIELD_VALUE = "\"2019-07-20\"";
	private static final String SAMPLE_TIME_FIELD_VALUE = "\"15:49:04\"";
	private static final String SAMPLE_URL_FIELD_VALUE = "\"http://example.org\"";

	/**
	 * Fallback for any scalar name that getScalarValue does not list, including the built-in
	 * String scalar, which therefore also yields "string" in quotes.
	 */
	private static final String SAMPLE_USER_SCALAR_FIELD_VALUE = "\"string\"";

	/*
	 * The Date scalar type represents date as a String.
	 */
	private static final String ADDITIONAL_SCALAR_DATE_DEFINITIONS = "Date";

	/*
	 * The Time scalar type represents time as a String.
	 */
	private static final String ADDITIONAL_SCALAR_TIME_DEFINITIONS = "Time";

	/*
	 * The URL scalar type represents URL as a String.
	 */
	private static final String ADDITIONAL_SCALAR_URL_DEFINITIONS = "Url";

	/**
	 * Operation keywords. Each one is used to find the root type through
	 * GraphQLUtils.getOperationsDefinition and is also written as the first word of the generated
	 * text.
	 */
	private static final String QUERY_OPERATIONS_NAME = "query";
	private static final String MUTATION_OPERATIONS_NAME = "mutation";
	private static final String SUBSCRIPTION_OPERATIONS_NAME = "subscription";

	/**
	 * Directive name that isDeprecated looks for on fields and enum values.
	 */
	private static final String DEPRECATED_DIRECTIVE = "deprecated";

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private GraphQLQueryExampleBuilder() {
	}

	public static String buildQuerySample(TypeDefinitionRegistry definitionRegistry, String operationName) {
		return buildQueryString(definitionRegistry, QUERY_OPERATIONS_NAME, operationName);
	}

	public static String buildMutationSample(TypeDefinitionRegistry definitionRegistry, String operationName) {
		return buildQueryString(definitionRegistry, MUTATION_OPERATIONS_NAME, operationName);
	}

	public static String buildSubscriptionSample(TypeDefinitionRegistry definitionRegistry, String operationName) {
		return buildQueryString(definitionRegistry, SUBSCRIPTION_OPERATIONS_NAME, operationName);
	}

	public static String buildFormattedQuerySample(TypeDefinitionRegistry definitionRegistry, String operationName) {
		String querySample = buildQuerySample(definitionRegistry, operationName);
		return GraphQLUtils.formatGraphQLQueryString(querySample);
	}

	public static String buildFormattedMutationSample(TypeDefinitionRegistry definitionRegistry, String operationName) {
		String mutationSample = buildMutationSample(definitionRegistry, operationName);
		return GraphQLUtils.formatGraphQLQueryString(mutationSample);
	}

	public static String buildFormattedSubscriptionSample(TypeDefinitionRegistry definitionRegistry,
			String operationName) {
		String subscriptionSample = buildSubscriptionSample(definitionRegistry, operationName);
		return GraphQLUtils.formatGraphQLQueryString(subscriptionSample);
	}

	private static String buildQueryString(TypeDefinitionRegistry definitionRegistry, String operationType,
			String operationName) {
		// If the operation name is not a field of the root type, an empty string is returned
		// instead of a partial operation.
		TypeDefinition operationsDefinition = GraphQLUtils.getOperationsDefinition(definitionRegistry, operationType);
		FieldDefinition queryDefinition = GraphQLUtils.getOperationDefinition(operationsDefinition, operationName);

		if (queryDefinition == null) {
			return "";
		}

		StringBuilder queryString = new StringBuilder(String.format("%s { %s", operationType, operationName));
		queryString.append(getArguments(definitionRegistry, queryDefinition));
		queryString.append(" ");
		// Selection mode (generateValue false): the return type becomes a selection set, and a
		// fresh set starts cycle tracking for this operation. Example: type User { id: ID, name:
		// String, friend: User } with root field user: User gives "query { user { id, name, friend
		// { id, name } } }". User is added to the set only when it is reached as the friend field,
		// so the inner friend is skipped.
		queryString.append(getSampleForType(definitionRegistry, queryDefinition.getType(), new HashSet<String>(), false));
		queryString.append(" }");
		return queryString.toString();
	}

	/**
	 * Renders a field's arguments as "(a: v, b: v)", or an empty string when there are none. It is
	 * used for the root field and for every field written into a selection.
	 */
	private static String getArguments(TypeDefinitionRegistry definitionRegistry, FieldDefinition operationDefinition) {
		List<InputValueDefinition> arguments = operationDefinition.getInputValueDefinitions();
		if (arguments == null || arguments.isEmpty()) {
			return "";
		}
		StringBuilder argumentList = new StringBuilder("(");
		boolean addComma = false;
		for (InputValueDefinition valueDefinition : arguments) {
			if (addComma) {
				argumentList.append(", ");
			}
			Type type = valueDefinition.getType();
			// Each argument gets its own fresh sets, so two arguments of the same input type are
			// both expanded in full.
			argumentList.append(String.format("%s: %s", valueDefinition.getName(),
					getSampleForType(definitionRegistry, type, new HashSet<String>(), new HashSet<String>(), true)));
			addComma = true;
		}
		argumentList.append(")");
		return argumentList.toString();
	}

	private static String getSampleForType(TypeDefinitionRegistry definitionRegistry, Type type,
			Set<String> processedObjectTypes, boolean generateValue) {
		// Leaves processedInputTypes null. This overload is called on selection paths: the root
		// return type, object fields and union members.
		return getSampleForType(definitionRegistry, type, processedObjectTypes, null, generateValue);
	}

	private static String getSampleForType(TypeDefinitionRegistry definitionRegistry, Type type,
			Set<String> processedObjectTypes, Set<String> processedInputTypes, boolean generateValue) {
		// GraphQLUtils.getTypeDefinition resolves the schema definition behind the type reference.
		// An unresolved type yields an empty string, which callers treat as having no content.
		Optional<TypeDefinition> typeDefinition = GraphQLUtils.getTypeDefinition(definitionRegistry, type);
		if (typeDefinition.isPresent()) {
			String sampleForType = getSampleForTypeDefinition(definitionRegistry, typeDefinition.get(),
					processedObjectTypes, processedInputTypes, generateValue);
			// Brackets are added only in value mode and only when this type node is itself a
			// ListType, giving one-element lists such as [0] for [Int]. In selection mode a list
			// of objects is selected the same way as a single object.
			if (type instanceof ListType && generateValue) {
				return String.format("[%s]", sampleForType);
			}
			return sampleForType;
		}
		return "";
	}

	private static String getSampleForTypeDefinition(TypeDefinitionRegistry definitionRegistry,
			TypeDefinition typeDefinition, Set<String> processedObjectTypes, Set<String> processedInputTypes,
			boolean generateValue) {

		// Scalars and enums have no sub-selection. In selection mode they return an empty string,
		// and the caller writes only the field name.
		if (typeDefinition instanceof ScalarTypeDefinition) {
			ScalarTypeDefinition scalarTypeDefinition = (ScalarTypeDefinition) typeDefinition;
			if (generateValue) {
				return getScalarValue(scalarTypeDefinition);
			} else {
				return "";
			}
		} else if (typeDefinition instanceof ObjectTypeDefinition) {
			ObjectTypeDefinition objectTypeDefinition = (ObjectTypeDefinition) typeDefinition;
			return getSampleForObjectType(definitionRegistry, objectTypeDefinition, processedObjectTypes, generateValue);
		} else if (typeDefinition instanceof InterfaceTypeDefinition) {
			InterfaceTypeDefinition interfaceTypeDefinition = (InterfaceTypeDefinition) typeDefinition;
			return getSampleForInterfaceType(definitionRegistry, interfaceTypeDefinition, processedObjectTypes,
					generateValue);
		} else if (typeDefinition instanceof EnumTypeDefinition) {
			EnumTypeDefinition enumTypeDefinition = (EnumTypeDefinition) typeDefinition;
			if (generateValue) {
				return getEnumValue(enumTypeDefinition);
			} else {
				return "";
			}
		} else if (typeDefinition instanceof UnionTypeDefinition) {
			UnionTypeDefinition unionTypeDefinition = (UnionTypeDefinition) typeDefinition;
			// Union members are always sampled in selection mode, whatever generateValue says.
			return getSampleForUnionType(definitionRegistry, unionTypeDefinition, processedObjectTypes);
		} else if (typeDefinition instanceof InputObjectTypeDefinition) {
			InputObjectTypeDefinition inputObjectTypeDefinition = (InputObjectTypeDefinition) typeDefinition;
			// Input objects are only rendered as values, and this is the only branch that reads
			// processedInputTypes.
			return getSampleForInputObjectType(definitionRegistry, inputObjectTypeDefinition, processedInputTypes);
		} else {
			return "";
		}
	}

	private static String getScalarValue(ScalarTypeDefinition typeDefinition) {
		// Chooses by the scalar's declared name. Int, Long, Short and BigInteger give 0; Float and
		// BigDecimal give 1.1; Boolean gives true. Char, ID, Date, Time and Url give their quoted
		// samples.
		switch (typeDefinition.getName()) {
			case STANDARD_SCALAR_INT_DEFINITIONS:
			case EXTENDED_SCALAR_LONG_DEFINITIONS:
			case EXTENDED_SCALAR_SHORT_DEFINITIONS:
			case EXTENDED_SCALAR_BIGINTEGER_DEFINITIONS:
				return Integer.toString(SAMPLE_INT_FIELD_VALUE);
			case STANDARD_SCALAR_FLOAT_DEFINITIONS:
			case EXTENDED_SCALAR_BIGDECIMAL_DEFINITIONS:
				return Float.toString(SAMPLE_FLOAT_FIELD_VALUE);
			case STANDARD_SCALAR_BOOLEAN_DEFINITIONS:
				return Boolean.toString(SAMPLE_BOOLEAN_FIELD_VALUE);
			case EXTENDED_SCALAR_CHAR_DEFINITIONS:
				return SAMPLE_CHAR_FIELD_VALUE;
			case STANDARD_SCALAR_ID_DEFINITIONS:
				return SAMPLE_ID_FIELD_VALUE;
			case ADDITIONAL_SCALAR_DATE_DEFINITIONS:
				return SAMPLE_DATE_FIELD_VALUE;
			case ADDITIONAL_SCALAR_TIME_DEFINITIONS:
				return SAMPLE_TIME_FIELD_VALUE;
			case ADDITIONAL_SCALAR_URL_DEFINITIONS:
				return SAMPLE_URL_FIELD_VALUE;
			//TODO: it is not valid really to generate string for unknown scalar. Generate Another value according to scalar properties
			default:
				return SAMPLE_USER_SCALAR_FIELD_VALUE;
		}
	}

	private static String getSampleForObjectType(TypeDefinitionRegistry definitionRegistry,
			ObjectTypeDefinition typeDefinition, Set<String> processedObjectTypes, boolean generateValue) {
		List<FieldDefinition> definitions = typeDefinition.getFieldDefinitions();
		return getSampleForObjectType(definitionRegistry, definitions, processedObjectTypes, generateValue);
	}

	private static String getSampleForInterfaceType(TypeDefinitionRegistry definitionRegistry,
			InterfaceTypeDefinition typeDefinition, Set<String> processedObjectTypes, boolean generateValue) {
		List<FieldDefinition> definitions = typeDefinition.getFieldDefinitions();
		return getSampleForObjectType(definitionRegistry, definitions, processedObjectTypes, generateValue);
	}

	/**
	 * Shared by object and interface types. processedObjectTypes is one set for the whole
	 * operation and is never cleared. An object type is therefore expanded only at its first
	 * occurrence in traversal order, and later fields of that type, even in other branches, are
	 * left out.
	 */
	private static String getSampleForObjectType(TypeDefinitionRegistry definitionRegistry,
			List<FieldDefinition> definitions, Set<String> processedObjectTypes, boolean generateValue) {

		StringBuilder objectSample = new StringBuilder("{ ");
		boolean addComma = false;
		for (FieldDefinition fieldDefinition : definitions) {
			String typeName = GraphQLUtils.getTypeName(fieldDefinition.getType());
			boolean isObjectType = GraphQLUtils.isObjectType(definitionRegistry, typeName);

			if (!isProcessed(processedObjectTypes, typeName, isObjectType) && !isDeprecated(fieldDefinition)) {

				if (isObjectType) {
					// The type is marked before recursing, which is what stops self-referencing
					// types from looping.
					processedObjectTypes.add(typeName);
				}
				String fieldValue = getSampleForType(definitionRegistry, fieldDefinition.getType(), processedObjectTypes,
						generateValue);
				boolean hasContent = hasValuableContent(fieldValue);

				// A field whose type is an object and whose nested selection came back empty (for
				// example "{  }" because every field inside was skipped) is omitted, since a
				// selection set needs at least one field. Non-object fields are written by name,
				// followed by their value only if it has content.
				if (!isObjectType || hasContent) {
					if (addComma) {
						objectSample.append(", ");
					}
					objectSample.append(fieldDefinition.getName());
					objectSample.append(getArguments(definitionRegistry, fieldDefinition));
					if (hasContent) {
						objectSample.append(String.format(" %s", fieldValue));
					}
				}
				addComma = true;
			}
		}
		objectSample.append(" }");
		return objectSample.toString();
	}

	/**
	 * Only object types are tracked. Scalars, enums and other non-object names always count as
	 * unprocessed.
	 */
	private static boolean isProcessed(Set<String> processedObjectTypes, String typeName, boolean isObjectType) {
		return isObjectType && processedObjectTypes.contains(typeName);
	}

	/**
	 * Returns the first non-deprecated value. If every value is deprecated it falls back to the
	 * first one, and an enum with no values makes get(0) throw IndexOutOfBoundsException.
	 */
	private static String getEnumValue(EnumTypeDefinition typeDefinition) {
		for (EnumValueDefinition enumValue : typeDefinition.getEnumValueDefinitions()) {
			if (!isDeprecated(enumValue)) {
				return enumValue.getName();
			}
		}
		return typeDefinition.getEnumValueDefinitions().get(0).getName();
	}

	private static String getSampleForUnionType(TypeDefinitionRegistry definitionRegistry,
			UnionTypeDefinition typeDefinition, Set<String> processedObjectTypes) {

		StringBuilder unionSample = new StringBuilder("{ ");
		boolean addComma = false;
		// Each member becomes an inline fragment "... on Member { ... }". The cast to TypeName
		// relies on union members being named types. Members whose selection comes back empty are
		// not written.
		for (Type memberType : typeDefinition.getMemberTypes()) {
			if (addComma) {
				unionSample.append(", ");
			}
			String fieldValue = getSampleForType(definitionRegistry, memberType, processedObjectTypes, false);
			if (hasValuableContent(fieldValue)) {
				unionSample.append(String.format("... on %s", ((TypeName) memberType).getName()));
				unionSample.append(String.format(" %s", fieldValue));
			}
			addComma = true;
		}
		unionSample.append(" }");
		return unionSample.toString();
	}

	private static String getSampleForInputObjectType(TypeDefinitionRegistry definitionRegistry,
			InputObjectTypeDefinition typeDefinition, Set<String> processedInputTypes) {
		// An input type already expanded higher up, or earlier within the same argument, yields
		// "{}". hasValuableContent rejects "{}", so the parent drops that field. Example: input
		// Filter { name: String, and: Filter } gives { name: "string" }.
		if (processedInputTypes.contains(typeDefinition.getName())) {
			return "{}";
		}
		processedInputTypes.add(typeDefinition.getName());
		StringBuilder inputObjectSample = new StringBuilder("{ ");
		boolean addComma = false;
		for (InputValueDefinition valueDefinition : typeDefinition.getInputValueDefinitions()) {
			// Input fields are always rendered as values, with a fresh object-type set but the
			// shared input-type set.
			String fieldValue = getSampleForType(definitionRegistry, valueDefinition.getType(), new HashSet<String>(),
					processedInputTypes, true);
			if (hasValuableContent(fieldValue)) {
				if (addComma) {
					inputObjectSample.append(", ");
				}
				inputObjectSample.append(valueDefinition.getName());
				inputObjectSample.append(String.format(": %s", fieldValue));
				addComma = true;
			}
		}
		inputObjectSample.append(" }");
		return inputObjectSample.toString();
	}

	private static boolean hasValuableContent(String fieldValue) {
		// The regex matches only a brace pair with nothing but whitespace inside, such as "{}" or
		// "{  }", the forms an empty object or input sample takes.
		return StringUtils.hasContent(fieldValue) && !fieldValue.matches("\\{\\s*}");
	}

	private static boolean isDeprecated(DirectivesContainer<?> directivesContainer) {
		// Matches by directive name only, so any @deprecated counts, with or without a reason
		// argument.
		return directivesContainer.hasDirective(DEPRECATED_DIRECTIVE);
	}
}
