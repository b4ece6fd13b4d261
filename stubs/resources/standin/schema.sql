-- Stand-in schema: the restaurant's SQL Server database (and its adminsl..gene_* tables) as an
-- H2 database in MSSQLServer mode (;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;
-- CASE_INSENSITIVE_IDENTIFIERS=TRUE), every table in one schema. Columns are those the app's SQL
-- names; column names are the JSON keys the app reads, so their case matters (UserName, ULTIM_NRI).
-- Text the app reads back through getString has DEFAULT '' (a NULL would read as "null").

-- adminsl: application settings, roles, accounts, users
CREATE TABLE gene_applic (idapplic int PRIMARY KEY, configapp varchar DEFAULT '', jurnal varchar DEFAULT '');
CREATE TABLE gene_rol (idrol int PRIMARY KEY, denumire varchar(50) DEFAULT '', configrol varchar DEFAULT '');
CREATE TABLE gene_accuser (idacc int PRIMARY KEY, denumire varchar(50) DEFAULT '');
-- userpass/userpass2 stored as Biblio.decode reads them; culoare = blue*65536 + green*256 + red
CREATE TABLE gene_user (iduser int PRIMARY KEY, idapplic int NOT NULL, idacc int, idrol int,
  UserName varchar(50) NOT NULL, userpass varchar(50) DEFAULT '', userpass2 varchar(50) DEFAULT '',
  abreviere varchar(10) DEFAULT '', culoare int DEFAULT 0, configusr varchar DEFAULT '');

-- the unit: fiscal code, reduced VAT switch, and the internal-number counter of Biblio.da_urmat:
-- ULTIM_NRI holds the last number (ten digits, text); id_sesiune/act_time lock it while a device
-- takes the next one (id_sesiune '' = free)
CREATE TABLE gene_genunit (cod_fiscal varchar(20) DEFAULT '', ULTIM_NRI varchar(10) DEFAULT '0000000000',
  id_sesiune varchar(50) DEFAULT '', act_time datetime, tva_redus bit DEFAULT 0);

-- table plans and tables; nrplan = gest_plan.idplan; ptop = places from the right, pleft = places
-- from the top; marime/lungime 0..: width/height grow by one cell per 3; tipobj 'P' = not a table;
-- tip = price type N, R, M, P, F, T; selclient 1 = the bill needs a client; idplata 0 = none
CREATE TABLE gest_plan (idplan int PRIMARY KEY, numeplan varchar(50) DEFAULT '');
CREATE TABLE gest_masa (numar varchar(10) PRIMARY KEY, nrplan int NOT NULL, ptop int DEFAULT 3, pleft int DEFAULT 2,
  lungime int DEFAULT 0, marime int DEFAULT 0, tipobj varchar(5) DEFAULT '', tip varchar(5) DEFAULT '',
  islock bit DEFAULT 0, selclient int DEFAULT 0, idplata int DEFAULT 0);

-- order screen sections: cod_plan '' = every plan, else a list "1,3"; cod_grupe a list of
-- gest_nomencla.cod_produs values of the groups shown
CREATE TABLE gest_sectiial (sectie varchar(30) NOT NULL, cod_grupe varchar(50) DEFAULT '', cod_gest varchar(10) DEFAULT '',
  cod_plan varchar(50) DEFAULT '', pozitie int DEFAULT 0);
CREATE TABLE gest_gestiuni (cod_gest varchar(10) PRIMARY KEY, den_gest varchar(50) DEFAULT '');

-- groups (tip 'G') and products in one table; a product's cod_grupa (and cod_grupa2) is a group's cod
CREATE TABLE gest_nomencla (cod varchar(20) PRIMARY KEY, denumire varchar(100) DEFAULT '', tip varchar(5) DEFAULT '',
  cod_produs varchar(10) DEFAULT '', cod_grupa varchar(20) DEFAULT '', cod_grupa2 varchar(20) DEFAULT '',
  cod_gest varchar(10) DEFAULT '', um varchar(10) DEFAULT '', k_tva numeric(5,2) DEFAULT 0,
  pret_van numeric(15,4) DEFAULT 0, pret_van2 numeric(15,4) DEFAULT 0, pret_van3 numeric(15,4) DEFAULT 0,
  pu_furniz numeric(15,4) DEFAULT 0, culoare int DEFAULT 0, cantaribil bit DEFAULT 0, nefract bit DEFAULT 0,
  reteta_var bit DEFAULT 0, tip_returo int DEFAULT 0, nr_returo int DEFAULT 0, codambal varchar(20) DEFAULT '',
  inactiv bit DEFAULT 0, doar_happh bit DEFAULT 0, fdiscount bit DEFAULT 0, e_prepay bit DEFAULT 0,
  poz_afis int DEFAULT 0, standard varchar(20) DEFAULT '');
-- products shown in more groups
CREATE TABLE gest_grupe_pr (cod varchar(20) NOT NULL, cod_grupa varchar(20) NOT NULL);
-- packaging of returnable products: cantitate packs per product
CREATE TABLE gest_amb_asoc (cod varchar(20) NOT NULL, cod_ambal varchar(20) NOT NULL, cantitate numeric(15,4) DEFAULT 1);
-- recipes of variable-recipe products (reteta_var): the ingredients sconsum_retv offers;
-- e_fix 1 = always in; pu = the ingredient's price on the line; idetapa = preparation stage
CREATE TABLE gest_reteta (cod_produs varchar(20) NOT NULL, cod_ingredient varchar(20) NOT NULL,
  cantitate numeric(15,4) DEFAULT 1, pu numeric(15,4) DEFAULT 0, cod_gest varchar(10) DEFAULT '',
  idetapa varchar(10) DEFAULT '', e_fix bit DEFAULT 0);
-- happy hour: ziua 1 = Monday .. 7; orai/oraf 'HH:mm'; tip_prod 0/1 all, 2 products, 3 services
CREATE TABLE gest_reducal (idreduc int IDENTITY(1,1) PRIMARY KEY, ziua int NOT NULL, orai varchar(8) DEFAULT '00:00',
  oraf varchar(8) DEFAULT '23:59', procent numeric(15,4) DEFAULT 0, pu_nome bit DEFAULT 0, tip_prod int DEFAULT 0,
  cod_grupa varchar(20) DEFAULT '', cod_grupe varchar(50) DEFAULT '');

-- orders: cod_stare '' / 'F' kitchen done / 'LISTB' bill to print / 'LISTP' pro forma / 'ERROR';
-- data = day, ora/oraf = 'HH:mm:ss' opened/closed; part_crean = client code
CREATE TABLE gest_comanda (nr_intern varchar(10) PRIMARY KEY, tip_docum varchar(5) DEFAULT 'COM', data datetime,
  ora varchar(8) DEFAULT '', oraf varchar(8) DEFAULT '', nr_masa varchar(10) DEFAULT '', cod_ospata int DEFAULT 0,
  id_aplicat varchar(5) DEFAULT '', inchis bit DEFAULT 0, cod_stare varchar(5) DEFAULT '', lansat bit DEFAULT 0,
  la_pachet bit DEFAULT 0, suma_docv numeric(15,4) DEFAULT 0, suma_doc numeric(15,4) DEFAULT 0, idplata int DEFAULT 0,
  part_crean varchar(20) DEFAULT '', obiect varchar(50) DEFAULT '');
-- order lines: stare_prod '' unsent / 'A' waiting / 'P' sent / 'C' DISCN, ADAON; stare_fact 'F' = kitchen done;
-- obspoz memo with 'PREPARARE:<note>'; nri_comand = nr_intpoz of the line a packaging line belongs to
CREATE TABLE gest_esalon (nr_intern varchar(10) NOT NULL, nr_intpoz varchar(10) DEFAULT '', poz int DEFAULT 0,
  cod varchar(20) NOT NULL, cod_gest varchar(10) DEFAULT '', cantitate numeric(15,4) DEFAULT 0,
  suma numeric(15,4) DEFAULT 0, pu_vanzare numeric(15,4) DEFAULT 0, procent numeric(15,4) DEFAULT 0,
  k_tva_poz int DEFAULT 0, stare_prod varchar(5) DEFAULT '', stare_fact varchar(5) DEFAULT '', notificat bit DEFAULT 0,
  nr_bon int DEFAULT 0, obspoz varchar(1000) DEFAULT '', nri_comand varchar(10) DEFAULT '');
-- ingredients chosen for a variable-recipe line (nr_intern, nr_intpoz)
CREATE TABLE gest_retet_v (nr_intern varchar(10) NOT NULL, nr_intpoz varchar(10) NOT NULL, nr_intret varchar(10) DEFAULT '',
  cod_ing varchar(20) NOT NULL, cod_gest varchar(10) DEFAULT '', cantitate numeric(15,4) DEFAULT 0,
  pu numeric(15,4) DEFAULT 0, id_etapa varchar(10) DEFAULT '', e_fix bit DEFAULT 0);
-- payment methods (tip '' = not through the fiscal printer) and an order's payments
CREATE TABLE gest_modplata (idplata int PRIMARY KEY, denumire varchar(50) DEFAULT '', tip varchar(5) DEFAULT '');
CREATE TABLE gest_complata (nr_intern varchar(10) NOT NULL, idplata int NOT NULL, suma_plata numeric(15,4) DEFAULT 0);
-- closed days
CREATE TABLE gest_inchid (data_econo datetime NOT NULL);
-- online orders: stare NULL or '' = waiting, 'P' = taken
CREATE TABLE gest_com_on (id_com int IDENTITY(1,1) PRIMARY KEY, data_com datetime DEFAULT CURRENT_TIMESTAMP,
  client varchar(100) DEFAULT '', detalii varchar(1000) DEFAULT '', total numeric(15,4) DEFAULT 0, stare varchar(5));
