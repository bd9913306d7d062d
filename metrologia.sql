-- Esquema de la base metrologia: lo que usan los requerimientos verificarCalibraciones, Recordatorios e Indicador1.
CREATE SEQUENCE sec_eventos;

CREATE TABLE dispositivo (
	id integer PRIMARY KEY,
	nombre varchar,
	serial varchar,
	estado varchar,
	proxima_fecha_calibracion varchar,
	fecha_ultima_calibracion varchar,
	responsable_disp varchar,
	responsable_revisiones varchar,
	ciudad varchar
);

CREATE TABLE eventos (
	id integer PRIMARY KEY,
	responsable_evento varchar,
	observaciones varchar
);

CREATE TABLE evento_por_dispositivo (
	id_evento integer,
	id_dispositivo integer,
	proxima_fecha_calibracion varchar,
	ultima_fecha_calibracion varchar,
	fecha_salida_operacion date
);
