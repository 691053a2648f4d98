-- The tables and columns that the project's SQL names (upgrade services), for the in-memory database.
CREATE TABLE t_org_structure (forgid BIGINT DEFAULT 0, fparentid BIGINT DEFAULT 0, fviewid BIGINT DEFAULT 0);
CREATE TABLE t_mal_commentstrategy (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_mal_commenttemplate (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_mal_protocolprodpool (fid BIGINT PRIMARY KEY, fplatform VARCHAR(50) DEFAULT ' ', fpricetype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_mal_poolladderentry (fid BIGINT DEFAULT 0);
CREATE TABLE t_mal_prod_a (fid BIGINT PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0);
CREATE TABLE t_mal_prod (fid BIGINT PRIMARY KEY, fsupplierid BIGINT DEFAULT 0, fsource VARCHAR(50) DEFAULT ' ',
    fclassid BIGINT DEFAULT 0, fprodmatmappingid BIGINT DEFAULT 0, fprodmatmappingstatus VARCHAR(50) DEFAULT '0',
    fprodmatmappingtype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_mal_supenter (forgid BIGINT DEFAULT 0, fsupplierid BIGINT DEFAULT 0, fcfmstatus VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_mal_inventory (fgoodsid BIGINT DEFAULT 0, fqty DECIMAL(23,10) DEFAULT 0, flockedqty DECIMAL(23,10) DEFAULT 0,
    favailableqty DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_mal_order (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_mal_orderentry (fid BIGINT DEFAULT 0, fgoodsid BIGINT DEFAULT 0, fqty DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_mal_prodmatmapping (fid BIGINT PRIMARY KEY, fgoodsid BIGINT DEFAULT 0, fcategory BIGINT DEFAULT 0,
    fmaterialid BIGINT DEFAULT 0, fplatform VARCHAR(50) DEFAULT ' ', fecgoodsid BIGINT DEFAULT 0);
