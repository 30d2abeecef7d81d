package torvolin
import org.apache.spark.sql.SparkSession
import org.apache.log4j.Logger
import scala.sys.process._

object Holder extends Serializable {
@transient lazy val log = Logger.getLogger(getClass.getName)
}

object ingestionduplicate {

  def main(args: Array[String]) {
  
    //Function to load the properties file into a Map
    case class propertyFile(propertyName: String, PropValue: String)

    def getPropertyFile(propFile: String): Iterator[propertyFile] = {
      val source = scala.io.Source.fromFile(propFile)
      // Limit 2 keeps any further colons inside the value. A non-comment line with no colon has no
      // values(1) and throws.
      val lines = source.getLines().filter(line => !line.startsWith("#") && !line.startsWith("\t") && !(line.trim == "")).map(line => line.split(":", 2))
        .map(values => propertyFile(values(0), values(1))).toList
      source.close()
      lines.toIterator
    }

    //Initialize Spark Session
    
    val spark = SparkSession.builder.appName("duplicateCheck").enableHiveSupport().config("hive.exec.dynamic.partition.mode", "nonstrict").getOrCreate()
    
    import spark.implicits._

    //Create Map of the property file to define dynamic variable for the ETL process
    
    val propertyMap = getPropertyFile("diProperties.properties").
    map(props => props.propertyName -> props.PropValue).toMap

    //Create and format the processing date
    
    val timeZone = org.joda.time.DateTimeZone.forID("America/New_York")
    def now = org.joda.time.DateTime.now(timeZone)
    val current_date = now.toString("YYYY-MM-dd")
    val load_strt_time = now.toString("YYYY-MM-dd HH:mm:ss.SSS")

    //Declare all the variable to be used in the process
    
    val curr_dt = propertyMap.getOrElse("spark.ingestion.end_dt", current_date)
    val process = propertyMap.getOrElse("spark.ingestion.process","")
    val processName = propertyMap.getOrElse("spark.ingestion.processName","")
    val tblspec = propertyMap.getOrElse("spark.ingestion.tblspec","")
    Holder.log.info("###*** the tblspec file name is  : " + tblspec )
    val audit_tbl = propertyMap.getOrElse("spark.ingestion.audit_tbl","")
    val audit_ing_dup = propertyMap.getOrElse("spark.ingestion.audit_ing_dup","")
    val hrmnzdHiveDB = propertyMap.getOrElse("spark.ingestion.hrmnzdHiveDB","")
    val s3dir = propertyMap.getOrElse("spark.ingestion.s3dir","")
    val batch_hdfs_location = propertyMap.getOrElse("spark.ingestion.batch_hdfs_location","")
    val batchParallelism = propertyMap.getOrElse("spark.ingestion.batchParallelism","15")
    val splitString = "@@##@@"
    val fromEmail = propertyMap.getOrElse("spark.ingestion.fromEmail","")
    val toEmail = propertyMap.getOrElse("spark.ingestion.toEmail","")
    
    //Create the table_list to read the source and use it for processing
    
    val tblSource = scala.io.Source.fromFile(tblspec)
    val tableList = tblSource.getLines.toList
    tblSource.close()
    Holder.log.info("###*** the tables for processing are : " + tableList )

    // Create a multi-table Iterator variable to initialize the enitre process for source table
      
    def tableIterator = tableList.toIterator.map(src_tbl_audit => {
    
      //Get the current table for processing
      
      Holder.log.info("###***the source table name is : " + src_tbl_audit )
      // Entries need at least three dot-separated parts; the third becomes the table name, e.g.
      // "a.b.orders" gives "orders".
      val tbl_split = src_tbl_audit.split('.')(2)
      val main_tbl = hrmnzdHiveDB+"."+tbl_split

      //Retrieve all the batch and from the hive audit table
      
      val df_audit = spark.sql("Select batch , tablename ,processName , loadstatus , harddeletebatch , ingestiondt from " +audit_tbl+ " where " +
        "ingestiondt between date_sub('"+curr_dt+"' ,10) and  '"+curr_dt+"'" + " and processName = '" +processName+ "' order by batch , processName  ")
      // The audit view covers ingestiondt from curr_dt minus 10 days through curr_dt. The previous
      // success batch must be at least 8 days old.
      df_audit.createOrReplaceTempView("df_audit")

      //Calculate the previous and current max batch from the audit table for source table
      
      val prev_success_batch = spark.sql("Select max(batch) as prev_success_batch from df_audit where tablename = '"+ src_tbl_audit +"'" + " and processName = '" +
        processName+ "' and ingestiondt <= date_sub('"+curr_dt+"' ,8) and loadstatus ='success' and harddeletebatch != 'Y'" ).collect.map(_.getString(0)).mkString
      
      // max over no matching rows yields one null, which is dropped, so the batch range below is
      // empty.
      val cur_max_batch = spark.sql("Select max(batch) as cur_max_batch from df_audit where tablename = '" +src_tbl_audit+ "'" + " and processName = '" +processName+
        "' and ingestiondt = '" +curr_dt+ "' and loadstatus ='success' and harddeletebatch != 'Y' " ).collect.map(_.getString(0)).filter(_ != null).mkString
      
      //Retrieve the list of batches from the source table to find missing batch
      
      val df_main = spark.sql("Select '"+src_tbl_audit+"' as tablename ,batch as get_all_tbl_batch ,ingestiondt from " +main_tbl+ " where batch "+
        "> " +"'"+prev_success_batch+"'"+ " and batch < " +"'"+cur_max_batch+"'" )
      df_main.createOrReplaceTempView("df_main")

      //Find the missing batch from the source table
      
      val df_join = spark.sql("Select a.batch as a_batch , m.get_all_tbl_batch as m_batch ,  m.tablename as m_Table  ,a.loadstatus , m.ingestiondt "+ "from " +
        "df_main m left join df_audit a on m.tablename=a.tablename and m.get_all_tbl_batch = a.batch where a.batch is null order by m.get_all_tbl_batch")
      df_join.createOrReplaceTempView("df_join")

      //Find the next available success batch to check for duplicate batch entry in the table
      
      val df_next_success = spark.sql("Select m.m_batch  ,min(b.batch) as next_success,m.ingestiondt from " +
        "df_join m left outer join (select batch , loadstatus from df_audit where loadstatus='success' and tablename = " + 
        "'"+ src_tbl_audit+ "'"+" and harddeletebatch != 'Y') b on m.m_batch < b.batch group by m.m_batch , b.loadstatus, m.ingestiondt order by m.m_batch")

      // Row.toString gives "[m_batch,next_success,ingestiondt]". The lines below split on commas
      // and strip the brackets, so a value holding a comma would shift the fields.
      val arr = df_next_success.select("m_batch","next_success","ingestiondt").
                  map(f=>f.toString).rdd.collect()

	  //Loop the dataset to find the duplicate batch
	  for (x <- 0 until arr.length){
	  
      //Set variables - current batch to check, next availabe success batch and ingestiondt (directory to remove)
      
	  val batch = arr(x).split(",").slice(0,1).mkString.replace("[","")
      val next_success= arr(x).split(",").slice(1,2).mkString
      val ingestiondt= arr(x).split(",").slice(2,3).mkString.replace("]","")
      
      //Compare the two batches to find duplicate 
      
      val f1 = spark.sql("select distinct id from " +main_tbl+ " where batch=" + "'"+batch+"'")
      val f2 = spark.sql("select distinct id from " +main_tbl+ " where batch=" +"'"+ next_success+"'")
      val f3 = spark.sql("select distinct batch ," + "'"+next_success + "'"+ " as next_success_batch, " + "'" + main_tbl +"'"+ " as tablename," + "'"+ingestiondt+"'"+" as ingestiondt" +" from "+main_tbl+" where batch=" +"'"+batch+"'")
      f3.createOrReplaceTempView("audit_ing_dup_tmp")
      // Zero rows means every id of the missing batch reappears in the next success batch, so the
      // missing batch is treated as a duplicate.
      val diff = f1.except(f2)

      //Declare variable to backup the duplicate directory in S3
	  
      val s3_location = s3dir+process+"/"+tbl_split+"/"+"ingestiondt="+ingestiondt+"/"+"batch="
	  // No separators are added after s3dir, so it must end with "/". With s3dir "base/", process
	  // "p" and table "orders", the backup is
	  // "base/p/duplicate_cleanup_bkp/orders/ingestiondt=D/".
	  val s3_backup = s3dir+process+"/"+"duplicate_cleanup_bkp"+"/"+tbl_split+"/"+"ingestiondt="+ingestiondt
	  val f1_path = s3_location+batch+"/"
      val f1_bkp = s3_backup+"/"

      //Check to verify if difference exist between the batch
      
      if(diff.count() == 0)
      {

        //If no difference exist, remove the directory and drop the partition
        
        try {
              Holder.log.info("###***The file to remove is : " +f1_path)
              // The audit row is written before the files move, so it exists even if a later step
              // throws.
              spark.sql("Insert into " +audit_ing_dup+ " select tablename ,batch,next_success_batch ,  " + "'"+ f1_bkp + "'" +" as bkp_location , 'Y' as dup_flag , " + "'"+load_strt_time + "'"+ " as load_strt_time ,  " + "'"+processName+ "'"+ " as processname , ingestiondt from audit_ing_dup_tmp ")
              ("hadoop fs -mkdir -p " +f1_bkp).!!
              ("hadoop fs -mv " +f1_path +" "+f1_bkp+" ").!!
              spark.sql("alter table " +main_tbl+ " drop partition( ingestiondt=" +"'"+ingestiondt+ "'"+",batch="+batch+")")
              // This re-syncs the metastore partitions with the directories after the move and
              // drop.
              spark.sql("msck repair table " +main_tbl)
              Holder.log.info("###***The file : " +f1_path+ "is being copied to :" +f1_bkp)
             }
                  
        catch {
               // Exceptions are printed and thrown again, so the run stops and fails.
               case cnf: ClassNotFoundException => println("Class Not Found Exception"); throw cnf
               case e: Exception => println("Unknown Exception"); throw e
              }

      }

      //Handle scenario if difference exist and we need to keep the file in HDFS
      
      else
      {
        //If difference exist, insert the audit record and keep the file in HDFS
        
        Holder.log.info("###***The missing batch : " +batch +"has more data than subsequent success batch :" +next_success)
        // An 'N' flag with a null backup location records a batch whose data is kept.
        spark.sql("Insert into " +audit_ing_dup+ " select tablename ,batch,next_success_batch, NULL as bkp_location , 'N' as dup_flag , " + "'"+load_strt_time + "'"+ " as load_strt_time ,  " + "'"+processName+"'"+ " as processname ,ingestiondt from audit_ing_dup_tmp ")
      }
     }

     })

     //Run the process for every table in the list
    def stats():List[Unit] = tableIterator.toList
    // tableIterator is a def over a lazy iterator map, so no table is processed until toList
    // forces it here.
    stats()

    }
}
