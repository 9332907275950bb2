// Stand-in for the commercial gudusoft.gsqlparser library, which no registry serves: the database
// vendors that CliUtils offers.
package gudusoft.gsqlparser;

public enum EDbVendor {
    dbvteradata, dbvoracle, dbvnetezza, dbvdb2, dbvgreenplum, dbvmysql, dbvpostgresql,
    dbvinformix, dbvmssql, dbvsybase, dbvaccess, dbvfirebird, dbvansi, dbvgeneric
}
