/*
 * Checks the Flux text that the dialect's query generator builds from data filters. Attribute
 * conditions become one filter call whose predicates are joined with and, or with or. Order
 * constraints become sort calls appended to a base query. The conditions helper runs only the
 * condition step on an empty builder, while the ordering case runs the whole
 * getQueryWithAppliedFilters path.
 */
package com.renritor.ee.influxdb2;

import static com.renritor.ee.influxdb2.ServerTestBase.condition;
import static com.renritor.ee.influxdb2.ServerTestBase.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.junit.jupiter.api.Test;

class FluxDialectQueryGeneratorTest {

    private static final FluxDialectQueryGenerator GENERATOR = FluxDialectQueryGenerator.INSTANCE;

    /**
     * Returns only what appendQueryConditions appends, so each expected string starts with the
     * newline and pipe that come before filter.
     */
    private static String conditions(DBDDataFilter filter) throws DBException {
        StringBuilder query = new StringBuilder();
        GENERATOR.appendQueryConditions(null, query, null, filter);
        return query.toString();
    }

    @Test
    void operatorsBecomeFluxComparisons() throws DBException {
        DBDDataFilter filter = new DBDDataFilter(List.of(
            condition("a", DBCLogicalOperator.EQUALS, 1L, false),
            condition("b", DBCLogicalOperator.NOT_EQUALS, 2L, false),
            condition("c", DBCLogicalOperator.GREATER, 3L, false),
            condition("d", DBCLogicalOperator.GREATER_EQUALS, 4L, false),
            condition("e", DBCLogicalOperator.LESS, 5L, false),
            condition("f", DBCLogicalOperator.LESS_EQUALS, 6L, false)));
        // Each condition is wrapped in its own parentheses and joined with and, in the order
        // given; long values appear as bare integers.
        assertEquals("\n|> filter(fn: (r) => (r.a == 1) and (r.b != 2) and (r.c > 3) and (r.d >= 4) and (r.e < 5) and (r.f <= 6))",
            conditions(filter));
    }

    @Test
    void valuesBecomeFluxLiterals() throws DBException {
        DBDDataFilter filter = new DBDDataFilter(List.of(
            condition("region", DBCLogicalOperator.EQUALS, null, false),
            condition("sensor", DBCLogicalOperator.EQUALS, null, true),
            condition("location", DBCLogicalOperator.IS_NOT_NULL, null, false),
            condition("host", DBCLogicalOperator.EQUALS, new Object[] {"a\"b", "c\\d"}, true),
            condition("_value", DBCLogicalOperator.GREATER, 1.5, true),
            condition("_time", DBCLogicalOperator.LESS, Instant.parse("2024-01-01T00:00:00Z"), false),
            condition("up", DBCLogicalOperator.EQUALS, true, false),
            condition("ignored", null, 1L, false)));
        // EQUALS null gives not exists and its reversed form gives exists. IS_NOT_NULL gives
        // exists. An array becomes an or of equalities, with quotes and backslashes escaped. A
        // reversed operator wraps its test in not. A double is passed as text to float(), an
        // Instant goes to time(), and a boolean stays bare. The condition without an operator adds
        // nothing.
        assertEquals("\n|> filter(fn: (r) => ( not exists r.region) and ( exists r.sensor) and ( exists r.location)"
                + " and ( not (r.host == \"a\\\"b\" or r.host == \"c\\\\d\")) and ( not (r._value > float(v: \"1.5\")))"
                + " and (r._time < time(v: 2024-01-01T00:00:00Z)) and (r.up == true))",
            conditions(filter));
    }

    @Test
    void anyConstraintWhereTextAndNormalForm() throws DBException {
        DBDDataFilter single = new DBDDataFilter(List.of(condition("host", DBCLogicalOperator.EQUALS, "a", false)));
        single.setUseDisjunctiveNormalForm(true);
        // A lone condition is expected without the parentheses that surround each of several.
        assertEquals("\n|> filter(fn: (r) => r.host == \"a\")", conditions(single));

        DBDDataFilter any = new DBDDataFilter(List.of(
            condition("host", DBCLogicalOperator.EQUALS, "a", false),
            condition("host", DBCLogicalOperator.EQUALS, "b", false)));
        any.setAnyConstraint(true);
        any.setWhere("r._value > 1");
        // With setAnyConstraint the conditions are joined with or, and the free where text joins
        // as one more alternative.
        assertEquals("\n|> filter(fn: (r) => (r.host == \"a\") or (r.host == \"b\") or (r._value > 1))", conditions(any));

        DBDDataFilter whereOnly = new DBDDataFilter(List.of(order("host", 1, false)));
        whereOnly.setWhere("r._value > 1");
        // Order constraints alone add no predicate, so only the where text remains; with no where
        // text, nothing at all is appended.
        assertEquals("\n|> filter(fn: (r) => r._value > 1)", conditions(whereOnly));
        assertEquals("", conditions(new DBDDataFilter(List.of(order("host", 1, false)))));

        any.setUseDisjunctiveNormalForm(true);
        // Turning on disjunctive normal form for this filter, which has several conditions plus
        // where text, must fail with DBException instead of producing a query.
        assertThrows(DBException.class, () -> conditions(any));
    }

    @Test
    void orderingKeepsEachColumnsDirection() throws DBException {
        DBDDataFilter filter = new DBDDataFilter(List.of(
            order("_value", 3, true), order("host", 1, false), order("_time", 2, true), order("sensor", 4, false)));
        // Positions run host 1 ascending, _time 2 and _value 3 descending, and sensor 4 ascending.
        // The expected sorts start from the highest position. Neighbouring positions with the same
        // direction share one sort call that lists them in position order.
        assertEquals("from(bucket: \"b\")"
                + "\n|> sort(columns: [\"sensor\"])"
                + "\n|> sort(columns: [\"_time\", \"_value\"], desc: true)"
                + "\n|> sort(columns: [\"host\"])",
            GENERATOR.getQueryWithAppliedFilters(null, null, "from(bucket: \"b\")", filter));
    }
}
