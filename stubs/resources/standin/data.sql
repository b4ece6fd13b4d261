-- Stand-in sample data for the restaurant database (runs after schema.sql): application 2, two
-- users (Ion: waiter OSP, password 1234 / second 5555; Maria: ADM, password 1111 / second 9999),
-- two plans, sections, groups, products, payment methods, one open order (table 3, Maria) and
-- the internal-number counter at 0000000041. Product codes have at least 4 characters (the order
-- screen reads code.substring(0, 4)).

INSERT INTO gene_applic (idapplic, configapp) VALUES (2, '');
INSERT INTO gene_rol (idrol, denumire) VALUES (1, 'Ospatar'), (2, 'Administrator');
INSERT INTO gene_accuser (idacc, denumire) VALUES (1, 'Ion'), (2, 'Maria');
INSERT INTO gene_user (iduser, idapplic, idacc, idrol, UserName, userpass, userpass2, abreviere, culoare) VALUES
 (1, 2, 1, 1, 'Ion', '0987', '6666', 'OSP', 200),
 (2, 2, 2, 2, 'Maria', '0000', '2222', 'ADM', 38400);

INSERT INTO gene_genunit (cod_fiscal, ULTIM_NRI, id_sesiune, act_time, tva_redus)
 VALUES ('RO12345678', '0000000041', '', '2024-01-01 00:00:00', 0);

INSERT INTO gest_plan (idplan, numeplan) VALUES (1, 'Salon'), (2, 'Terasa');
INSERT INTO gest_masa (numar, nrplan, ptop, pleft, lungime, marime, tip) VALUES
 ('1', 1, 4, 3, 3, 3, 'N'), ('2', 1, 9, 3, 3, 3, 'N'), ('3', 1, 14, 3, 3, 3, 'N'), ('4', 1, 4, 8, 3, 6, 'R'),
 ('21', 2, 4, 3, 0, 0, 'N'), ('22', 2, 9, 3, 0, 0, 'N'), ('23', 2, 14, 3, 3, 3, 'M');

INSERT INTO gest_gestiuni (cod_gest, den_gest) VALUES ('BAR', 'Bar'), ('BUCA', 'Bucatarie');
-- plan 1 has its own sections; plan 2 has none, so the order screen shows Bar (B) and Bucatarie (M)
INSERT INTO gest_sectiial (sectie, cod_grupe, cod_gest, cod_plan, pozitie) VALUES
 ('Bauturi', 'B', 'BAR', '1', 1), ('Mancare', 'M', 'BUCA', '1', 2), ('Tutun', 'T', 'BAR', '1', 3);

-- groups
INSERT INTO gest_nomencla (cod, denumire, tip, cod_produs, cod_gest, poz_afis, fdiscount) VALUES
 ('GR01', 'Racoritoare', 'G', 'B', 'BAR', 1, 0), ('GR02', 'Bere', 'G', 'B', 'BAR', 2, 0),
 ('GR03', 'Pizza', 'G', 'M', 'BUCA', 1, 0), ('GR04', 'Peste', 'G', 'M', 'BUCA', 2, 0),
 ('GR05', 'Tigari', 'G', 'T', 'BAR', 1, 1), ('GR90', 'Servicii', 'G', 'S', 'BAR', 9, 0),
 ('GR91', 'Ingrediente', 'G', 'I', 'BUCA', 9, 0);
-- products: P0001 non-fractional, P0003 returnable with packaging AMB01, P0006 variable recipe,
-- P0007 weighed, P0008 without discount (its group GR05 has fdiscount); P0005 has a grid colour
-- (culoare = blue*65536 + green*256 + red: 65535 = yellow)
INSERT INTO gest_nomencla (cod, denumire, cod_grupa, um, k_tva, pret_van, pret_van2, pret_van3, pu_furniz,
  nefract, tip_returo, nr_returo, reteta_var, cantaribil, fdiscount, poz_afis) VALUES
 ('P0001', 'Apa plata 0.5L', 'GR01', 'BUC', 9, 8, 7, 9, 3, 1, 0, 0, 0, 0, 0, 1),
 ('P0002', 'Cola 0.33L', 'GR01', 'BUC', 9, 9, 8, 10, 4, 0, 0, 0, 0, 0, 0, 2),
 ('P0003', 'Bere sticla 0.5L', 'GR02', 'BUC', 19, 12, 11, 14, 5, 1, 2, 1, 0, 0, 0, 1),
 ('P0004', 'Bere draft 0.4L', 'GR02', 'BUC', 19, 11, 10, 13, 4, 0, 0, 0, 0, 0, 0, 2),
 ('P0005', 'Pizza Margherita', 'GR03', 'BUC', 9, 32, 29, 36, 12, 0, 0, 0, 0, 0, 0, 1),
 ('P0006', 'Pizza la alegere', 'GR03', 'BUC', 9, 35, 32, 39, 14, 0, 0, 0, 1, 0, 0, 2),
 ('P0007', 'Dorada la gratar', 'GR04', 'KG', 9, 120, 110, 130, 60, 0, 0, 0, 0, 1, 0, 1),
 ('P0008', 'Tigari', 'GR05', 'PACH', 19, 25, 25, 25, 22, 1, 0, 0, 0, 0, 1, 1);
-- packaging, service lines (course separators, discounts by VAT rate, tip) and ingredients
INSERT INTO gest_nomencla (cod, denumire, tip, cod_grupa, um, k_tva, pret_van, pret_van2, fdiscount) VALUES
 ('AMB01', 'Garantie sticla', 'S', 'GR90', 'BUC', 0, 0.5, 0.5, 1),
 ('FELP1', '----- FELUL 1 -----', 'S', 'GR90', 'BUC', 0, 0, 0, 1),
 ('FELP2', '----- FELUL 2 -----', 'S', 'GR90', 'BUC', 0, 0, 0, 1),
 ('FELP3', '----- FELUL 3 -----', 'S', 'GR90', 'BUC', 0, 0, 0, 1),
 ('DISC5', 'Discount 19%', 'S', 'GR90', 'BUC', 19, 0, 0, 1),
 ('DISC6', 'Discount 9%', 'S', 'GR90', 'BUC', 9, 0, 0, 1),
 ('DISC7', 'Discount 5%', 'S', 'GR90', 'BUC', 5, 0, 0, 1),
 ('DISC8', 'Discount 0%', 'S', 'GR90', 'BUC', 0, 0, 0, 1),
 ('BACSI', 'Bacsis', 'S', 'GR90', 'BUC', 0, 0, 0, 1),
 ('I0001', 'Blat pizza', '', 'GR91', 'BUC', 9, 0, 0, 0),
 ('I0002', 'Mozzarella', '', 'GR91', 'KG', 9, 0, 0, 0),
 ('I0003', 'Ciuperci', '', 'GR91', 'KG', 9, 0, 0, 0),
 ('I0004', 'Sunca', '', 'GR91', 'KG', 9, 0, 0, 0),
 ('I0005', 'Masline', '', 'GR91', 'KG', 9, 0, 0, 0);
UPDATE gest_nomencla SET culoare = 65535 WHERE cod = 'P0005';
INSERT INTO gest_amb_asoc (cod, cod_ambal, cantitate) VALUES ('P0003', 'AMB01', 1);
INSERT INTO gest_reteta (cod_produs, cod_ingredient, cantitate, pu, cod_gest, idetapa, e_fix) VALUES
 ('P0006', 'I0001', 1, 0, 'BUCA', '1', 1), ('P0006', 'I0002', 0.15, 0, 'BUCA', '1', 1),
 ('P0006', 'I0003', 0.05, 0, 'BUCA', '1', 0), ('P0006', 'I0004', 0.08, 0, 'BUCA', '1', 0),
 ('P0006', 'I0005', 0.03, 0, 'BUCA', '1', 0);

INSERT INTO gest_modplata (idplata, denumire, tip) VALUES (1, 'Numerar', 'N'), (2, 'Card', 'C');
INSERT INTO gest_inchid (data_econo) VALUES ('2024-01-01 00:00:00');
INSERT INTO gest_com_on (data_com, client, detalii, total, stare) VALUES
 ('2024-05-10 12:30:00', 'Andrei, 0722000001', '2 x Pizza Margherita', 64, NULL),
 ('2024-05-10 12:45:00', 'Elena, 0722000002', '1 x Cola 0.33L; 1 x Pizza la alegere', 44, ''),
 ('2024-05-10 11:00:00', 'Vlad, 0722000003', '1 x Apa plata 0.5L', 8, 'P');

-- an open order on table 3 (plan 1) by Maria, both lines sent to the kitchen/bar
INSERT INTO gest_comanda (nr_intern, tip_docum, data, ora, nr_masa, cod_ospata, id_aplicat, lansat, suma_docv)
 VALUES ('0000000038', 'COM', '2024-05-10 00:00:00', '12:00:00', '3', 2, 'AN', 1, 41);
INSERT INTO gest_esalon (nr_intern, nr_intpoz, poz, cod, cod_gest, cantitate, suma, pu_vanzare, stare_prod, obspoz) VALUES
 ('0000000038', '0000000039', 1, 'P0002', 'BAR', 1, 9, 9, 'P', 'PREPARARE:fara gheata'),
 ('0000000038', '0000000040', 2, 'P0005', 'BUCA', 1, 32, 32, 'P', 'PREPARARE:');
