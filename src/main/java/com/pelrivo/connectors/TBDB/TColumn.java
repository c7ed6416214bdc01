/*
 * One column's description as read from JDBC column metadata; getColumnDescriptions fills every
 * field except the three scope fields and source_data_type.
 */
package com.pelrivo.connectors.TBDB;

import java.io.Serializable;

public class TColumn implements Serializable {

    String table_cat;
    String table_schem;
    String table_name;
    String column_name;
    int data_type;
    String type_name;
    int column_size;
    int decimal_digits;
    int num_prec_radix;
    int nullable;
    String remarks;
    String column_def;
    int sql_data_type;
    int sql_datetime_sub;
    int char_octet_length;
    int ordinal_position;
    String is_nullable;
    String scope_catalogue;
    String scope_schema;
    String scope_table;
    short source_data_type;

}
