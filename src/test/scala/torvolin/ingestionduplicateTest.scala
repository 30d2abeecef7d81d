package torvolin
import java.io.File
import java.nio.file.{Files, Paths}
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import scala.util.Try

// One run of main over seeded tables, in Surefire's working directory target/test-run.
object ingestionduplicateTest {

  val s3dir = new File("s3").getAbsolutePath + "/"

  lazy val spark = {
    Seq("metastore_db", "spark-warehouse", "s3").foreach(d => new scala.reflect.io.Directory(new File(d)).deleteRecursively())
    val spark = SparkSession.builder.master("local[2]").enableHiveSupport().getOrCreate()
    Files.write(Paths.get("diProperties.properties"), Seq("# test run", "", "\tspark.ingestion.ignored:x",
      "spark.ingestion.end_dt:2026-12-15", "spark.ingestion.process:process", "spark.ingestion.processName:ingestion",
      "spark.ingestion.tblspec:tables.txt", "spark.ingestion.audit_tbl:default.audit_tbl",
      "spark.ingestion.audit_ing_dup:default.audit_ing_dup", "spark.ingestion.hrmnzdHiveDB:default",
      "spark.ingestion.s3dir:" + s3dir).mkString("\n").getBytes)
    Files.write(Paths.get("tables.txt"), "source.sales.orders\nsource.sales.customers\nsource.sales.returns\n".getBytes)
    new String(Files.readAllBytes(Paths.get("../../schema.sql"))).split(";").filter(_.trim.nonEmpty).foreach(spark.sql)

    // (batch, ingestiondt, ids) of each harmonized table, and the audit rows (batch, loadstatus, harddeletebatch, ingestiondt);
    // invoices is stored away from s3dir and listed only in the duplicate test's second run
    val seed = Map(
      "orders" -> (Seq(("101", "2026-12-04", "1"), ("112", "2026-12-08", "1,2"), ("113", "2026-12-08", "7"),
        ("115", "2026-12-10", "1,2,3"), ("116", "2026-12-11", "1,9"), ("120", "2026-12-15", "1,2,3"), ("125", "2026-12-15", "8")),
        Seq(("110", "success", "N", "2026-12-05"), ("113", "failed", "N", "2026-12-08"), ("114", "success", "Y", "2026-12-06"),
          ("115", "success", "N", "2026-12-10"), ("120", "success", "N", "2026-12-15"))),
      "customers" -> (Seq(("111", "2026-12-07", "6"), ("120", "2026-12-15", "5")),
        Seq(("110", "success", "N", "2026-12-05"), ("120", "success", "N", "2026-12-15"))),
      "returns" -> (Seq(("131", "2026-12-09", "4"), ("133", "2026-12-13", "4,5")),
        Seq(("130", "success", "N", "2026-12-05"), ("133", "success", "N", "2026-12-13"))),
      "invoices" -> (Seq(("212", "2026-12-08", "1"), ("220", "2026-12-15", "1")),
        Seq(("210", "success", "N", "2026-12-05"), ("220", "success", "N", "2026-12-15"))))
    for ((table, (batches, audits)) <- seed) {
      spark.sql(s"CREATE TABLE default.$table (id STRING) PARTITIONED BY (ingestiondt STRING, batch STRING) LOCATION '$s3dir${if (table == "invoices") "elsewhere" else "process"}/$table'")
      for ((batch, dt, ids) <- batches)
        spark.sql(s"INSERT INTO default.$table PARTITION (ingestiondt='$dt', batch='$batch') VALUES " + ids.split(",").map("('" + _ + "')").mkString(","))
      for ((batch, status, hard, dt) <- audits)
        spark.sql(s"INSERT INTO default.audit_tbl VALUES ('$batch', 'source.sales.$table', 'ingestion', '$status', '$hard', '$dt')")
    }

    ingestionduplicate.main(Array())
    spark
  }

  def dupRows(table: String) = spark.sql("select batch, next_success_batch, bkp_location, dup_flag, processname, ingestiondt " +
    "from default.audit_ing_dup where tablename = 'default." + table + "'").collect.map(_.toSeq.mkString("|")).toSet

  def partitions(table: String) = spark.sql("show partitions default." + table).collect.map(_.getString(0)).toSet
}

class ingestionduplicateTest {
  import ingestionduplicateTest._

  @Test def everyListedTableIsProcessed(): Unit = {
    assertEquals(Set("111|120|null|N|ingestion|2026-12-07"), dupRows("customers"))
    assertTrue(dupRows("orders").nonEmpty)
  }

  @Test def duplicateBatchIsAuditedBackedUpAndDropped(): Unit = {
    val bkp = s3dir + "process/duplicate_cleanup_bkp/orders/ingestiondt=2026-12-08/"
    assertTrue(dupRows("orders").contains("112|115|" + bkp + "|Y|ingestion|2026-12-08"))
    assertTrue(new File(bkp + "batch=112/").isDirectory)
    assertFalse(new File(s3dir + "process/orders/ingestiondt=2026-12-08/batch=112").exists)
    assertFalse(partitions("orders").contains("ingestiondt=2026-12-08/batch=112"))

    // hadoop fs -mv fails when the batch's directory is not under s3dir, and the run must fail too
    Files.write(Paths.get("tables.txt"), "source.sales.invoices\n".getBytes)
    assertTrue(Try(ingestionduplicate.main(Array())).isFailure)
  }

  @Test def batchWithMoreDataIsAuditedAndKept(): Unit = {
    assertTrue(dupRows("orders").contains("116|120|null|N|ingestion|2026-12-11"))
    assertTrue(new File(s3dir + "process/orders/ingestiondt=2026-12-11/batch=116").isDirectory)
    assertTrue(partitions("orders").contains("ingestiondt=2026-12-11/batch=116"))
  }

  // 113 has a failed audit row, 101 and 125 lie outside the range, and neither 114 (hard delete)
  // nor 115 (5 days old) may be the previous success batch, or 112 would be left out. returns has
  // no success batch on end_dt, so there is no range.
  @Test def onlyUnauditedBatchesBetweenPreviousAndCurrentSuccessAreChecked(): Unit = {
    assertEquals(Set("112", "116"), dupRows("orders").map(_.split('|')(0)))
    assertTrue(partitions("orders").contains("ingestiondt=2026-12-04/batch=101"))
    assertEquals(Set(), dupRows("returns"))
  }
}
